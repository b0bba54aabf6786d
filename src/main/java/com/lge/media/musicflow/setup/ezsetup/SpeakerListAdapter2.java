/*
 * Binds setup devices into rows with a checkbox, name and tone-test button, styled in one of three
 * ways. Network-seen devices get the header style, unseen devices with setup type 0 are
 * selectable, and other unseen devices are disabled. Disabled rows lose the row click listener;
 * the rest get one that toggles the device's availability when it has a session. The tone-test
 * button reports its clicks, with the adapter position, to the base class's item click listener.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.widget.recyclerview.BaseViewHolder;

import java.util.List;

public class SpeakerListAdapter2 extends SetupItemAdapter {
  public SpeakerListAdapter2(Context context, List<SetupDevice> list) {
    super(context, list);
  }
  
  /**
   * The name is grayed and the checkbox hidden, but the button stays enabled with an info icon and
   * a legacy-help description naming the model.
   */
  private void bindDisabledItem(final SpeakerViewHolder holder, SetupDevice device) {
    holder.listItemLayout.setBackgroundResource(R.drawable.wiz_list_bg_disable);
    holder.checkBox.setVisibility(View.GONE);
    holder.speakerName.setTextColor(android.support.v4.content.ContextCompat.getColor(this.context, R.color.gray));
    holder.speakerModel.setVisibility(View.GONE);
    holder.toneTestButton.setEnabled(true);
    holder.toneTestButton.setVisibility(View.VISIBLE);
    holder.toneTestButton.setBackgroundResource(R.drawable.ic_setup_info);
    holder.toneTestButton.setContentDescription(this.context.getString(R.string.label_legacy_help, device.getModelName()));
  }
  
  /**
   * The checkbox is shown checked and disabled; the tone test is enabled only when the device's
   * group id is non-zero.
   */
  private void bindHeaderItem(final SpeakerViewHolder holder, final SetupDevice device) {
    holder.listItemLayout.setBackgroundResource(R.drawable.wiz_list_bg);
    holder.speakerName.setTextColor(android.support.v4.content.ContextCompat.getColor(this.context, R.color.multiroom_primary_text));
    holder.checkBox.setVisibility(View.VISIBLE);
    holder.checkBox.setEnabled(false);
    holder.checkBox.setChecked(true);
    holder.toneTestButton.setVisibility(View.VISIBLE);
    holder.toneTestButton.setContentDescription(this.context.getString(R.string.label_listen_to_sound, device.getModelName()));
    if (device.getGroupId() == 0) {
      holder.toneTestButton.setBackgroundResource(R.drawable.ic_setup_tone_disable);
      holder.toneTestButton.setEnabled(false);
      return;
    }
    holder.toneTestButton.setBackgroundResource(R.drawable.ic_setup_tone);
    holder.toneTestButton.setEnabled(true);
  }
  
  private void bindSelectableItem(final SpeakerViewHolder holder, final SetupDevice device) {
    holder.listItemLayout.setBackgroundResource(R.drawable.wiz_list_bg);
    holder.checkBox.setVisibility(View.VISIBLE);
    holder.speakerName.setTextColor(android.support.v4.content.ContextCompat.getColor(this.context, R.color.multiroom_primary_text));
    holder.toneTestButton.setBackgroundResource(R.drawable.ic_setup_tone);
    holder.toneTestButton.setContentDescription(this.context.getString(R.string.label_listen_to_sound, device.getModelName()));
    // Only preferred devices get an editable checkbox, mirroring isAvailable. Others are unchecked
    // and their tone button is made INVISIBLE, which keeps its layout space.
    if (device.isPreferred()) {
      holder.checkBox.setEnabled(true);
      holder.checkBox.setChecked(device.isAvailable());
      holder.toneTestButton.setEnabled(true);
      holder.toneTestButton.setVisibility(View.VISIBLE);
      return;
    }
    holder.checkBox.setEnabled(false);
    holder.checkBox.setChecked(false);
    holder.toneTestButton.setEnabled(false);
    holder.toneTestButton.setVisibility(View.INVISIBLE);
  }
  
  /**
   * Replaces any listener left on a recycled row; the tap updates the checkbox directly instead of
   * rebinding.
   */
  private void setItemClickListener(final SpeakerViewHolder holder, final SetupDevice device) {
    holder.itemLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Without a session the tap does nothing, so availability can't change.
            if (device.hasSession()) {
              device.setAvailable(device.isAvailable() ^ true);
              holder.checkBox.setChecked(device.isAvailable());
            } 
          }
        });
  }
  
  public SpeakerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(this.context).inflate(R.layout.item_new_setup_list_ugly, parent, false);
    // setTouchHotspot comes from the base adapter and is applied once per inflated row.
    setTouchHotspot(view);
    return new SpeakerViewHolder(view, this.itemClickListener);
  }
  
  public void bindItem(SpeakerViewHolder holder, int position) {
    SetupDevice setupDevice = (SetupDevice) this.items.get(position);
    holder.speakerIcon.setBackgroundResource(setupDevice.getModelCode());
    holder.speakerName.setText(setupDevice.getModelName());
    // The model line is hidden for every row; bindDisabledItem hides it again.
    holder.speakerModel.setVisibility(View.GONE);
    if (!setupDevice.isNetworkSeen()) {
      // A non-zero setup type selects the disabled style; setup type 0 selects the selectable
      // style.
      if (setupDevice.getSetupType() != 0) {
        bindDisabledItem(holder, setupDevice);
        // Clearing the listener stops a recycled row from toggling a device it showed earlier.
        holder.itemLayout.setOnClickListener(null);
        return;
      }
      bindSelectableItem(holder, setupDevice);
    } else {
      bindHeaderItem(holder, setupDevice);
    } 
    setItemClickListener(holder, setupDevice);
  }
  
  @Override
  public int getItemCount() {
    return this.items.size();
  }
  
  @Override
  public long getItemId(int position) {
    // The position is the id, so an id follows the slot, not the device.
    return position;
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((SpeakerViewHolder) holder, position);
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }
  
  protected class SpeakerViewHolder extends BaseViewHolder {
    RelativeLayout itemLayout;
    
    LinearLayout listItemLayout;
    
    CheckBox checkBox;
    
    ImageView speakerIcon;
    
    TextView speakerName;
    
    TextView speakerModel;
    
    Button toneTestButton;
    
    public SpeakerViewHolder(View view, BaseViewHolder.ItemClickListener listener) {
      super(view, listener, true);
      this.itemLayout = (RelativeLayout)view.findViewById(R.id.item_layout);
      this.listItemLayout = (LinearLayout)view.findViewById(R.id.lyt_list_item);
      this.checkBox = (CheckBox)view.findViewById(R.id.checkbox);
      this.speakerIcon = (ImageView)view.findViewById(R.id.list_item_speaker_icon);
      this.speakerName = (TextView)view.findViewById(R.id.list_item_speaker_name);
      this.speakerModel = (TextView)view.findViewById(R.id.list_item_speaker_model);
      this.toneTestButton = (Button)view.findViewById(R.id.list_item_tone_test);
      this.toneTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
              // With no listener set in the base class, tone-test clicks are dropped.
              if (SpeakerViewHolder.this.getItemClickListener() != null)
                SpeakerViewHolder.this.getItemClickListener().onItemClick(clicked, SpeakerViewHolder.this.getAdapterPosition()); 
            }
          });
    }
  }
}
