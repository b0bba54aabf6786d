/*
 * Builds an expandable list of product power guides, one row per item, where each row has a header
 * (icon, title, arrow) and a contents area. bindItem picks a section binder from the item's type
 * code, then sets the header's spoken description and shows or hides the contents from the item's
 * expanded flag. A header tap flips that flag in the shared items list, rebinds every row with
 * notifyDataSetChanged, and announces the header's description 500 ms later. Guide strings that
 * hold icon placeholders go through buildSpannedText, which overlays the matching icon images on
 * them.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.setup.steps.CenterAnimatedImageView;

import java.util.ArrayList;

public class PowerGuideAdapter extends RecyclerView.Adapter {
  /**
   * Used for string lookups, resources and building ImageSpans; the header's accessibility text is
   * built from it too.
   */
  private Context context;
  
  /**
   * The list passed in is kept as is, not copied; toggleExpanded writes expanded flags straight
   * into its elements, and bindItem reads them back.
   */
  private final ArrayList<PowerGuideFragment.ProductItem> items;
  
  public PowerGuideAdapter(Context context, ArrayList<PowerGuideFragment.ProductItem> items) {
    this.items = items;
    this.context = context;
  }
  
  // Replaces every wifi and function icon placeholder in the text with the matching icon image.
  private CharSequence buildSpannedText(Resources resources, String text) {
    String wifiIconText = resources.getString(R.string.setup_wireless_wifi_icon);
    String functionIconText = resources.getString(R.string.setup_function_icon);
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
    // The bitmap is decoded only when the placeholder occurs, and one bitmap is shared by all
    // spans of that kind in this call.
    if (text.contains(wifiIconText)) {
      Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_wiz_wifi_01);
      // Starting at -1 makes the first search begin at index 0; each later search starts one past
      // the previous match. Example: a two-character placeholder at 3 and 9 gives spans 3..5 and
      // 9..11, then indexOf from 10 returns -1.
      int j = -1;
      while (true) {
        j = text.indexOf(wifiIconText, j + 1);
        if (j == -1) {
          break;
        }
        // Text typed at a span edge is not drawn as part of the icon.
        spannableStringBuilder.setSpan(new ImageSpan(this.context, bitmap), j, j + wifiIconText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } 
    } 
    // Both searches run on the original text, not the builder; spans add no characters, so the
    // indices found here match the builder's.
    if (text.contains(functionIconText)) {
      Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_wiz_function);
      int j = -1;
      while (true) {
        j = text.indexOf(functionIconText, j + 1);
        if (j == -1)
          break; 
        spannableStringBuilder.setSpan(new ImageSpan(this.context, bitmap), j, j + functionIconText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } 
    } 
    return spannableStringBuilder;
  }
  
  // Announces the view's content description after a short delay.
  private void announceAfterDelay(final View view) {
    // If the view is detached before the 500 ms pass, the post may not run and nothing is
    // announced.
    view.postDelayed(() -> announceDescription(view), 500L);
  }
  
  private void bindPortableAudioItem(PowerGuideViewHolder holder) {
    // Only the smart audio section shows the second layout, so the others must hide it
    // on recycled holders.
    holder.h5Layout.setVisibility(View.GONE);
    // Every animated image in each section gets the same 750 ms duration before its frames are
    // set.
    holder.animatedImage1.setDuration(750L);
    holder.animatedImage1.setFrames(new int[] { R.drawable.wiz_info_portable_audio_bg, R.drawable.wiz_info_portable_audio_lighting_f_normal, R.drawable.wiz_info_portable_audio_lighting_play_normal }, new int[] { R.drawable.wiz_info_portable_audio_lighting_power_normal, R.drawable.wiz_info_portable_audio_lighting_power_white }, true);
    holder.animatedImage2.setDuration(750L);
    holder.animatedImage2.setFrames(new int[] { R.drawable.wiz_info_portable_audio_bg, R.drawable.wiz_info_portable_audio_lighting_power_white, R.drawable.wiz_info_portable_audio_lighting_play_normal }, new int[] { R.drawable.wiz_info_portable_audio_lighting_f_normal, R.drawable.wiz_info_portable_audio_lighting_f_white }, true);
    holder.titleText.setText(R.string.power_guide_portable_title);
    // The title is read as its text, the title label and the digit 3; the fragment's page title
    // uses 1 and the list headers use 2.
    holder.titleText.setContentDescription(this.context.getString(R.string.power_guide_portable_title) + ", " + this.context.getString(R.string.label_title) + "3");
    holder.description1Text.setText(R.string.power_guide_portable_no1);
    holder.description2Text.setText(R.string.power_guide_portable_no2);
    // Only strings that may carry icon placeholders go through buildSpannedText with a SPANNABLE
    // buffer; plain lines are set from their resource id.
    holder.description3Text.setText(
        buildSpannedText(this.context.getResources(), this.context.getString(R.string.power_guide_portable_no3)), TextView.BufferType.SPANNABLE);
    holder.tipText.setText(
        buildSpannedText(this.context.getResources(), this.context.getString(R.string.power_guide_portable_tip1)), TextView.BufferType.SPANNABLE);
  }
  
  private void bindSmartAudioItem(PowerGuideViewHolder holder) {
    holder.animatedImage1.setDuration(750L);
    holder.animatedImage1.setFrames(new int[] { R.drawable.wiz_info_smart_audio_bg_h3 }, new int[] { R.drawable.wiz_info_smart_audio_lighting_white_h3_01, R.drawable.wiz_info_smart_audio_lighting_white_h3_02 }, true);
    holder.animatedImage2.setDuration(750L);
    holder.animatedImage2.setFrames(new int[] { R.drawable.wiz_info_smart_audio_bg_h3 }, new int[] { R.drawable.wiz_info_smart_audio_lighting_white_h3_02, R.drawable.wiz_info_smart_audio_bg_h3 }, true);
    holder.titleText.setText(R.string.power_guide_smart_audio_h3_title);
    holder.titleText.setContentDescription(this.context.getString(R.string.power_guide_smart_audio_h3_title) + ", " + this.context.getString(R.string.label_title) + "3");
    holder.description1Text.setText(R.string.power_guide_smart_audio_no1);
    // Here descriptions 2 and 3 are spanned, while the portable and soundbar sections span only
    // description 3.
    holder.description2Text.setText(
        buildSpannedText(this.context.getResources(), this.context.getString(R.string.power_guide_smart_audio_no2)), TextView.BufferType.SPANNABLE);
    holder.description3Text.setText(
        buildSpannedText(this.context.getResources(), this.context.getString(R.string.power_guide_smart_audio_no3)), TextView.BufferType.SPANNABLE);
    // This undoes the GONE set by the other section binders on a recycled holder.
    holder.h5Layout.setVisibility(View.VISIBLE);
    holder.animatedImage3.setDuration(750L);
    // animatedImage3 is the only image in this adapter given false as the last setFrames argument.
    holder.animatedImage3.setFrames(new int[] { R.drawable.wiz_info_smart_audio_bg }, new int[] { R.drawable.wiz_info_smart_audio_lighting_white_01, R.drawable.wiz_info_smart_audio_lighting_white_02, R.drawable.wiz_info_smart_audio_lighting_white_03 }, false);
    holder.animatedImage4.setDuration(750L);
    holder.animatedImage4.setFrames(new int[] { R.drawable.wiz_info_smart_audio_bg }, new int[] { R.drawable.wiz_info_smart_audio_lighting_white_01, R.drawable.wiz_info_smart_audio_bg }, true);
    holder.title2Text.setText(R.string.power_guide_smart_audio_h5h7_title);
    holder.title2Text.setContentDescription(this.context.getString(R.string.power_guide_smart_audio_h5h7_title) + ", " + this.context.getString(R.string.label_title) + "3");
    // The second block repeats the first block's no1, no2 and no3 strings; only its title and
    // animations differ.
    holder.description4Text.setText(R.string.power_guide_smart_audio_no1);
    holder.description5Text.setText(
        buildSpannedText(this.context.getResources(), this.context.getString(R.string.power_guide_smart_audio_no2)), TextView.BufferType.SPANNABLE);
    holder.description6Text.setText(
        buildSpannedText(this.context.getResources(), this.context.getString(R.string.power_guide_smart_audio_no3)), TextView.BufferType.SPANNABLE);
    holder.tipText.setText(
        buildSpannedText(this.context.getResources(), this.context.getString(R.string.power_guide_smart_audio_tip1)), TextView.BufferType.SPANNABLE);
  }
  
  private void bindSoundbarItem(PowerGuideViewHolder holder) {
    // Hidden for the same reason as in bindPortableAudioItem, since a recycled holder may last
    // have shown the smart audio section.
    holder.h5Layout.setVisibility(View.GONE);
    holder.animatedImage1.setDuration(750L);
    holder.animatedImage1.setFrames(new int[] { R.drawable.wiz_info_soundbar_hello, R.drawable.wiz_info_soundbar_hello, R.drawable.wiz_info_soundbar_hello }, new int[] { R.drawable.wiz_info_soundbar_lighting_white, R.drawable.wiz_info_soundbar_hello }, true);
    holder.animatedImage2.setDuration(750L);
    holder.animatedImage2.setFrames(new int[] { R.drawable.wiz_info_soundbar_wifi, R.drawable.wiz_info_soundbar_wifi, R.drawable.wiz_info_soundbar_wifi }, new int[] { R.drawable.wiz_info_soundbar_wifi, R.drawable.wiz_info_soundbar_lighting_white }, true);
    holder.titleText.setText(R.string.power_guide_soundbar_title);
    holder.titleText.setContentDescription(this.context.getString(R.string.power_guide_soundbar_title) + ", " + this.context.getString(R.string.label_title) + "3");
    holder.description1Text.setText(R.string.power_guide_soundbar_no1);
    holder.description2Text.setText(R.string.power_guide_soundbar_no2);
    holder.description3Text.setText(
        buildSpannedText(this.context.getResources(), this.context.getString(R.string.power_guide_soundbar_no3)), TextView.BufferType.SPANNABLE);
    holder.tipText.setText(
        buildSpannedText(this.context.getResources(), this.context.getString(R.string.power_guide_soundbar_tip1)), TextView.BufferType.SPANNABLE);
  }
  
  private static void announceDescription(View view) {
    // announceForAccessibility exists only from API 16; on older devices the call is skipped and
    // nothing is spoken.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
      view.announceForAccessibility(view.getContentDescription()); 
  }
  
  public PowerGuideViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the row view itself; the parent's context
    // supplies the inflater.
    return new PowerGuideViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_power_guide_list, parent, false));
  }
  
  public void bindItem(PowerGuideViewHolder holder, int position) {
    // Types 1, 3 and 2 pick the smart audio, portable and soundbar binders; any other value binds
    // no section, so a recycled holder keeps its previous contents.
    int type = this.items.get(position).type;
    // Total passed to label_list_content; it is fixed at 3, the number of items the fragment
    // creates, rather than read from items.
    Integer itemCount = Integer.valueOf(3);
    if (type == 1) {
      bindSmartAudioItem(holder);
    } else if (this.items.get(position).type == 3) {
      bindPortableAudioItem(holder);
    } else if (this.items.get(position).type == 2) {
      bindSoundbarItem(holder);
    } 
    holder.itemIcon.setImageResource(this.items.get(position).iconResId);
    holder.itemTitle.setText(this.items.get(position).titleResId);
    // Expanded example at position 0: title + close label + ", " + title label + "2, " +
    // label_list_content(3, 1). The collapsed text uses the open label and omits the title-label
    // part.
    if (this.items.get(position).expanded) {
      holder.headerLayout.setContentDescription(
          holder.itemTitle.getText() + this.context.getString(R.string.label_close) + ", " + this.context.getString(R.string.label_title) + "2, " + this.context.getString(
            R.string.label_list_content, itemCount, Integer.valueOf(position + 1)));
      holder.contentsLayout.setVisibility(View.VISIBLE);
      // The arrow is turned 180 degrees while open and reset to 0 when closed, so a recycled
      // holder never keeps the wrong direction.
      holder.arrowButton.setRotation(180.0F);
    } else {
      holder.headerLayout.setContentDescription(
          holder.itemTitle.getText() + this.context.getString(R.string.label_open) + ", " + this.context.getString(R.string.label_list_content, itemCount, Integer.valueOf(position + 1)));
      holder.contentsLayout.setVisibility(View.GONE);
      holder.arrowButton.setRotation(0.0F);
    } 
  }
  
  @Override
  public int getItemCount() {
    return this.items.size();
  }
  
  @Override
  public long getItemId(int position) {
    // The position serves as the id; the fragment turns on stable ids, and this list is never
    // reordered or resized here.
    return position;
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only returns PowerGuideViewHolder.
    bindItem((PowerGuideViewHolder) holder, position);
  }
  
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }
  
  /**
   * Looks up every view once per inflated row so binding never searches the hierarchy again.
   */
  public class PowerGuideViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout headerLayout;
    
    public ImageView itemIcon;
    
    public TextView itemTitle;
    
    public ImageButton arrowButton;
    
    public LinearLayout contentsLayout;
    
    public LinearLayout h5Layout;
    
    public TextView titleText;
    
    public TextView title2Text;
    
    public TextView description1Text;
    
    public TextView description2Text;
    
    public TextView description3Text;
    
    public TextView description4Text;
    
    public TextView description5Text;
    
    public TextView description6Text;
    
    public TextView tipText;
    
    public CenterAnimatedImageView animatedImage1;
    
    public CenterAnimatedImageView animatedImage2;
    
    public CenterAnimatedImageView animatedImage3;
    
    public CenterAnimatedImageView animatedImage4;
    
    public PowerGuideViewHolder(View view) {
      super(view);
      this.headerLayout = (LinearLayout)view.findViewById(R.id.header_layout);
      this.itemIcon = (ImageView)view.findViewById(R.id.item_icon);
      this.itemTitle = (TextView)view.findViewById(R.id.item_title);
      this.arrowButton = (ImageButton)view.findViewById(R.id.item_arrow);
      this.contentsLayout = (LinearLayout)view.findViewById(R.id.contents_layout);
      this.h5Layout = (LinearLayout)view.findViewById(R.id.layout_h5);
      this.titleText = (TextView)view.findViewById(R.id.title);
      this.title2Text = (TextView)view.findViewById(R.id.title2);
      this.description1Text = (TextView)view.findViewById(R.id.description01);
      this.description2Text = (TextView)view.findViewById(R.id.description02);
      this.description3Text = (TextView)view.findViewById(R.id.description03);
      this.description4Text = (TextView)view.findViewById(R.id.description04);
      this.description5Text = (TextView)view.findViewById(R.id.description05);
      this.description6Text = (TextView)view.findViewById(R.id.description06);
      this.tipText = (TextView)view.findViewById(R.id.tip);
      this.animatedImage1 = (CenterAnimatedImageView)view.findViewById(R.id.image01);
      this.animatedImage2 = (CenterAnimatedImageView)view.findViewById(R.id.image02);
      this.animatedImage3 = (CenterAnimatedImageView)view.findViewById(R.id.image03);
      this.animatedImage4 = (CenterAnimatedImageView)view.findViewById(R.id.image04);
      // Only the header is clickable; the contents area gets no listener.
      this.headerLayout.setOnClickListener(this::toggleExpanded);
    }
    
    private void toggleExpanded(View view) {
      // XOR with true flips the flag of the item at this holder's current adapter position.
      PowerGuideAdapter.this.items.get(getAdapterPosition()).expanded = PowerGuideAdapter.this.items.get(getAdapterPosition()).expanded ^ true;
      // Rebinds every row so the tapped row's visibility, arrow and description follow the new
      // flag.
      PowerGuideAdapter.this.notifyDataSetChanged();
      // The header is announced 500 ms later via announceAfterDelay, which reads whatever content
      // description it has at that time.
      PowerGuideAdapter.this.announceAfterDelay(this.headerLayout);
    }
  }
}
