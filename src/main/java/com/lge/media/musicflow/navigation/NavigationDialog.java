/*
 * Dialog that lists navigation destinations. Choosing one sends the item's resource id to the
 * target fragment's onActivityResult with result code 3 under "navigation_drawer_item_position",
 * then dismisses. onCreate builds the items from the "speakers_available" argument set by
 * newInstance, and createDialog attaches the resulting adapter to the list. The adapter is
 * therefore built in onCreate before the dialog view uses it.
 */
package com.lge.media.musicflow.navigation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;

public class NavigationDialog extends MultiroomDialogFragment {

  private NavigationAdapter adapter;

  public static NavigationDialog newInstance(boolean hasSpeaker) {
    NavigationDialog fragment = new NavigationDialog();
    Bundle args = new Bundle();
    args.putBoolean("speakers_available", hasSpeaker);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected View createDialog(AlertDialog.Builder builder) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.navigation_category_music)));
    View v = inflater.inflate(R.layout.dialog_common_list, null);
    // If inflation yields no view, the dialog still gets its title and cancel button, just no
    // list.
    if (v != null) {
      ListView listView = (ListView) v.findViewById(android.R.id.list);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // The extra carries the item's R.id value, not the list position that getItemId returns.
          NavigationItem item = (NavigationItem) adapter.getItem(position);
          Intent data = new Intent();
          data.putExtra("navigation_drawer_item_position", item.getId());
          // A target fragment must have been set, since getTargetFragment is used without a null
          // check.
          getTargetFragment().onActivityResult(getTargetRequestCode(),
                  3, data);
          dismiss();
        }
      });
    }
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    return v;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A missing argument counts as no speakers.
    boolean hasSpeakers = getArguments().getBoolean("speakers_available", false);

    // Cover and local library always appear, in that order. With speakers, the server entry
    // follows, and the cast entry appears only if hasSpeakersWithoutTX also holds, giving four
    // rows at most and two at least.
    ArrayList<NavigationItem> naviItem = new ArrayList<>();
    naviItem.add(new NavigationItem(getString(R.string.navigation_my_music_cover),
            R.drawable.ic_navi_item_cover, R.id.nav_music_cover));
    // Tablets and phones get different labels for the local library entry.
    naviItem.add(new NavigationItem(getString(DeviceUtils.isTablet(getActivity()) ? R.string.navigation_music_library_local_tablet
            : R.string.navigation_music_library_local_phone),
            R.drawable.ic_navi_item_this_device, R.id.nav_local_library));
    if (hasSpeakers) {
      naviItem.add(new NavigationItem(getString(R.string.navigation_music_server),
              R.drawable.ic_navi_item_library, R.id.nav_music_server));
      if (SpeakerRouteFragment.hasSpeakersWithoutTX()) {
        naviItem.add(new NavigationItem(getString(R.string.google_cast_setting_ready_apps),
                R.drawable.ic_navi_item_google_cast, R.id.nav_google_cast_services));
      }
    }
    adapter = new NavigationAdapter(getActivity(), naviItem);
  }

  public class NavigationAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavigationItem> items;

    public NavigationAdapter(Context context, ArrayList<NavigationItem> items) {
      this.context = context;
      this.items = items;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the id, since the items carry no row id of their own.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A recycled row view is reused as it is; only a fresh one is inflated.
      if (convertView == null) {
        LayoutInflater li = LayoutInflater.from(context);
        convertView = li.inflate(R.layout.item_navigation_dialog, parent, false);
      }

      ImageView imgIcon = (ImageView) convertView.findViewById(R.id.navi_item_icon);
      TextView txtTitle = (TextView) convertView.findViewById(R.id.navi_item_title);

      // Icon and title are reset on every call, so recycled views never show a previous item.
      imgIcon.setImageResource(items.get(position).getIcon());
      txtTitle.setText(items.get(position).getTitle());

      return convertView;
    }

  }

}
