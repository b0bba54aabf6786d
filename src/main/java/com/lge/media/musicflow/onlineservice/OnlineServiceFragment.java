/*
 * Asks the speaker route for its content provider list and shows the services as rows in a
 * RecyclerView; subclasses decide what the list holds and what a click does. onActivityCreated
 * sends a ContentsProviderListRequest, and mCPListCallback passes the response to the abstract
 * setCPlist. The adapter reads mDataList directly by position and sends each row click to the
 * abstract handleOnClickItem. onCreateView creates the adapter, so mOnlineServiceAdapter stays
 * null until the view exists.
 */
package com.lge.media.musicflow.onlineservice;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.applist.AppIconLoader;
import com.lge.media.musicflow.musiccover.onlineserviceedit.OnlineService;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.model.ContentsProviderListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderListResponse;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.LinkedList;

public abstract class OnlineServiceFragment extends SpeakerRouteFragment {
  public static final String TAG = "OnlineServiceFragment";

  /**
   * Name suffixes on remote services. onBindViewHolder removes them for the visible title, so
   * "Foo_c4a" is shown as "Foo"; replace removes every occurrence, not only a trailing one.
   */
  public static final String POSTFIX_C4A = "_c4a";
  public static final String POSTFIX_BTFI = "_btfi";

  public static final String EMPTY_PACKAGE_NAME = "ffff";

  /**
   * Backing list for the adapter, shared with subclasses; the adapter indexes it by position, and
   * LinkedList.get walks the list, so each lookup costs time in proportion to the position.
   */
  protected LinkedList<OnlineService> mDataList = new LinkedList<>();

  protected OnlineServiceAdapter mOnlineServiceAdapter = null;
  protected RecyclerView mRecyclerView;
  public static boolean needToAddJuke;

  public OnlineServiceFragment() {
  }

  protected abstract void setCPlist(ContentsProviderListResponse response);

  protected abstract void handleOnClickItem(int position);

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The provider list is requested on a fresh start, and again when recreated with no data.
    // With no route address nothing is sent and the list stays empty.
    if (savedInstanceState == null || mDataList.isEmpty()) {
      // Only the socket address in the pair is used here; its Boolean is ignored.
      final Pair<InetSocketAddress, Boolean> addr = getDatabaseRouteSocketAddress(false);

      if (addr != null) {
        sendMultiroomRequest(addr.first, new ContentsProviderListRequest(), mCPListCallback);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Context context = inflater.getContext();
    final View view = inflater.inflate(R.layout.fragment_media_recycler, container, false);

    mOnlineServiceAdapter = new OnlineServiceAdapter();
    mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);

    mRecyclerView.setAdapter(mOnlineServiceAdapter);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    mRecyclerView.setHasFixedSize(false);

    RecyclerView.ItemDecoration itemDecor = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
    mRecyclerView.addItemDecoration(itemDecor);

    return view;
  }

  /**
   * Created as a field initializer, so it exists before onActivityCreated sends the request that
   * uses it.
   */
  protected AsyncSocketManager.ResponseCallback<ContentsProviderListResponse> mCPListCallback =
          new AsyncSocketManager.ResponseCallback<ContentsProviderListResponse>() {
            @Override
            public void onMessageReceived(final ContentsProviderListResponse response) {
              setCPlist(response);
            }
          };

  /**
   * Looks up the row's views once per holder; the launch button always gets the shortcut icon
   * here, and each bind decides whether it is visible.
   */
  protected static final class ItemViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    TextView title;
    ImageView launchButton;
    View layout;

    public ItemViewHolder(View itemView) {
      super(itemView);
      icon = (ImageView) itemView.findViewById(R.id.list_item_image);
      title = (TextView) itemView.findViewById(R.id.setting_list_item_title);
      launchButton = (ImageView) itemView.findViewById(R.id.setting_list_option_imageview);
      launchButton.setImageResource(R.drawable.ic_set_shortcut);
      layout = itemView.findViewById(R.id.up_layout);

      DeviceUtils.attachRippleTouch(itemView);
    }
  }

  public class OnlineServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected OnlineServiceAdapter() {
    }

    @Override
    public int getItemCount() {
      return mDataList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
      final FragmentActivity activity = getActivity();
      final OnlineService onlineService = mDataList.get(position);
      final String name = onlineService.getName();
      final ItemViewHolder current = (ItemViewHolder) holder;

      final RequestCreator request;

      if (onlineService.isLocal()) {
        final OnlineService.ServiceProvider cp = OnlineService.ServiceProvider.fromName(name, getResources());

        current.title.setText(name);

        // Among local services, only Spotify shows the launch button and gets an "execute app"
        // description.
        if (cp == OnlineService.ServiceProvider.SPOTIFY) {
          current.launchButton.setVisibility(View.VISIBLE);
          current.layout.setContentDescription(getString(R.string.label_execute_app, name));
        } else {
          current.launchButton.setVisibility(View.GONE);
          // Clearing the description keeps a recycled holder from announcing a label left from an
          // earlier row.
          current.layout.setContentDescription(null);
        }

        request = Picasso.with(activity)
                .load(OnlineService.ServiceProvider.getCoverResIdForCast(name, activity))
                .placeholder(R.drawable.ic_panel_album_art_default)
                .error(R.drawable.ic_panel_album_art_default);
      } else {
        current.launchButton.setVisibility(View.VISIBLE);

        if (onlineService.isC4a()) {
          final String realName = onlineService.getName().replace(POSTFIX_C4A, "");
          current.title.setText(realName);
          current.layout.setContentDescription(getString(R.string.label_execute_app, realName));

          final RequestCreator load;

          // A stripped name that matches a known provider uses that provider's bundled cover;
          // otherwise the installed app's icon is loaded by package name.
          if (OnlineService.ServiceProvider.matchesName(realName, activity)) {
            load = Picasso.with(activity)
                    .load(OnlineService.ServiceProvider.getCoverResIdForName(realName, activity));
          } else {
            load = AppIconLoader.load(activity, onlineService.getPackageName());
          }

          request = load.placeholder(R.drawable.speaker_function_googlecast)
                  .error(R.drawable.speaker_function_googlecast);
        } else {
          // Every remote service that is not C4A takes this path and has its BTFI suffix removed,
          // even if its name has none.
          final String realName = onlineService.getName().replace(POSTFIX_BTFI, "");
          current.title.setText(realName);
          current.layout.setContentDescription(getString(R.string.label_execute_app, realName));

          request = AppIconLoader.load(activity, onlineService.getPackageName())
                  .placeholder(R.drawable.ic_panel_album_art_default)
                  .error(R.drawable.ic_panel_album_art_default);
        }
      }

      // fit() scales the image to the ImageView's measured size, so Picasso waits until the view
      // has been laid out.
      request.fit().into(current.icon);

      // The listener captures the position passed to this bind, and each bind replaces the
      // listener on the reused layout.
      final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handleOnClickItem(position);
        }
      };

      current.layout.setOnClickListener(listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      final View itemView = inflater.inflate(R.layout.item_online_service_list, parent, false);

      return new ItemViewHolder(itemView);
    }
  }
}
