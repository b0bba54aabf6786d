/*
 * A fragment screen where the user checks and reorders streaming services to show as covers. On
 * activity creation it asks the speaker for its content-provider list through AsyncSocketManager.
 * ResponseCallback moves the answer to the UI thread, where refreshServices rebuilds serviceItems
 * from the response, the covers saved in the database, and installed apps from HomeAppsFragment.
 * serviceItems is the one list shared by the adapter, the view holders (which reorder it and flip
 * checked flags in place) and saveChanges. saveChanges is public; it deletes all saved cover rows,
 * then stores the checked entries in on-screen order.
 */
package com.lge.media.musicflow.musiccover.onlineserviceedit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.applist.AppIconLoader;
import com.lge.media.musicflow.applist.HomeAppsFragment;
import com.lge.media.musicflow.musiccover.OnlineServiceStore;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.model.ContentsProviderListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderListResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.OnlineServiceListItem;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OnlineServiceEditFragment extends SpeakerRouteFragment {

    public static String TAG = "a";
    /**
     * List order is both display order and save order. refreshServices inserts the speaker's
     * embedded entries at the front by index.
     */
    private LinkedList<OnlineService> serviceItems = new LinkedList<>();
    private OnlineServiceEditFragment.ServiceAdapter adapter;
    private RecyclerView recyclerView;

    public OnlineServiceEditFragment() {
    }

    public static OnlineServiceEditFragment newInstance() {
        return new OnlineServiceEditFragment();
    }

    /**
     * On a restore it returns before enabling the options menu. onCreateView creates a new adapter
     * on every pass anyway, so this adapter is always replaced.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }

        this.setHasOptionsMenu(true);
        this.adapter = new OnlineServiceEditFragment.ServiceAdapter();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        View view = inflater.inflate(R.layout.fragment_media_recycler, container, false);
        this.adapter = new OnlineServiceEditFragment.ServiceAdapter();
        // Stable ids come from getItemId, which uses each OnlineService's identity hash. An id
        // therefore follows its item when moveItem shifts it.
        this.adapter.setHasStableIds(true);
        this.recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL));
        this.recyclerView.setAnimation(null);
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requested on every creation, including a restore. The answer arrives asynchronously and
        // fills the list through refreshServices.
        this.requestServices();
        if (savedInstanceState == null) {
            this.setActionBarTitle(this.getString(R.string.music_cover_edit_online_streaming_service));

        }
    }

    /**
     * Only entries still in their initial state, not local and not "_c4a", are checked against
     * DeviceUtils.isAppEnabled. Speaker-provided entries are never removed here.
     */
    public void onStart() {
        super.onStart();
        if (!this.serviceItems.isEmpty()) {
            Iterator iterator = this.serviceItems.iterator();

            // Drop app entries whose package is no longer available
            while (iterator.hasNext()) {
                OnlineService item = (OnlineService) iterator.next();
                if (item.isUnchanged() && !item.isLocal() && !item.isC4a() && !DeviceUtils.isAppEnabled(this.getActivity(), item.getPackageName())) {
                    iterator.remove();
                }
            }

            this.adapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs on the UI thread through ResponseCallback; it is also synchronized. On success it
     * rebuilds the whole list. On failure it shows installed apps only, but only once an adapter
     * exists.
     */
    private synchronized void refreshServices(ContentsProviderListResponse response) {
        if (response.isResultOk()) {
            this.serviceItems.clear();
            List<OnlineServiceListItem> c4aList = response.getC4AList(this.getActivity());
            // With no entries from the speaker, the list is just the installed apps from
            // HomeAppsFragment.
            if (c4aList.isEmpty()) {
                this.serviceItems.addAll(HomeAppsFragment.getAllPackages(this.getActivity()));
            } else {
                LinkedHashMap<String, OnlineServiceListItem> itemMap = new LinkedHashMap<>();
                Iterator c4aIterator = c4aList.iterator();

                while (c4aIterator.hasNext()) {
                    OnlineServiceListItem entry = (OnlineServiceListItem) c4aIterator.next();
                    // Only entries flagged C4A are keyed, with "_c4a" appended to match stored
                    // cover names. For example, cpName "Radio" becomes key "Radio_c4a", which
                    // OnlineService then marks isC4a.
                    if (entry.C4A) {
                        itemMap.put(entry.cpName + "_c4a", entry);
                    }
                }

                LinkedHashMap<String, com.lge.media.musicflow.musiccover.OnlineService> cachedMap = this.loadSavedCovers();
                // A null map means the database read failed or no helper was available. Every
                // listed entry with a usable pkgId is then added unchecked under its plain cpName,
                // followed by all installed apps.
                if (cachedMap == null) {
                    Iterator listedIterator = c4aList.iterator();

                    while (listedIterator.hasNext()) {
                        OnlineServiceListItem item = (OnlineServiceListItem) listedIterator.next();
                        if (!TextUtils.isEmpty(item.pkgId) && !"ffff".equals(item.pkgId)) {
                            this.serviceItems.add(new OnlineService(item.pkgId, item.cpName, false, false));
                        }
                    }

                    this.serviceItems.addAll(HomeAppsFragment.getAllPackages(this.getActivity()));
                } else {
                    // Saved cast services first (checked), then checked apps, then new cast services, then the rest
                    Iterator cachedIterator = cachedMap.entrySet().iterator();

                    while (cachedIterator.hasNext()) {
                        Map.Entry cachedCover = (Map.Entry) cachedIterator.next();
                        // Saved covers keep the database query order and come first, checked. A
                        // saved name not offered by the speaker, including saved apps, is dropped
                        // from the local map only; no database row changes here.
                        if (itemMap.containsKey(cachedCover.getKey())) {
                            OnlineServiceListItem listedItem = itemMap.get(cachedCover.getKey());
                            if (!TextUtils.isEmpty(listedItem.pkgId) && !"ffff".equals(listedItem.pkgId)) {
                                this.serviceItems.add(new OnlineService(listedItem.pkgId, (String) cachedCover.getKey(), true, false));
                            }
                        } else {
                            cachedIterator.remove();
                        }
                    }

                    // Apps that HomeAppsFragment reports as checked follow the saved speaker
                    // services.
                    this.serviceItems.addAll(HomeAppsFragment.getCheckedPackages(this.getActivity()));
                    Iterator itemIterator = itemMap.entrySet().iterator();

                    while (itemIterator.hasNext()) {
                        Map.Entry newEntry = (Map.Entry) itemIterator.next();
                        // Speaker entries that were never saved are added unchecked after the
                        // checked apps. Entries with an empty pkgId or the literal "ffff" are
                        // skipped, as in the other branches.
                        if (!cachedMap.containsKey(newEntry.getKey()) && !TextUtils.isEmpty(((OnlineServiceListItem) newEntry.getValue()).pkgId) && !"ffff".equals(((OnlineServiceListItem) newEntry.getValue()).pkgId)) {
                            this.serviceItems.add(new OnlineService(((OnlineServiceListItem) newEntry.getValue()).pkgId, (String) newEntry.getKey(), false, false));
                        }
                    }

                    this.serviceItems.addAll(HomeAppsFragment.getUncheckedPackages(this.getActivity()));
                }
            }
            // The speaker's embedded services (cast providers that are not C4A) come first, as
            // local entries, checked when they are saved covers.
            LinkedHashMap<String, com.lge.media.musicflow.musiccover.OnlineService> savedCovers = this.loadSavedCovers();
            // The insertion index grows with each match, so embedded entries keep response order
            // at the head. For example, qualifying entries A then B land at 0 and 1, pushing
            // everything else down by two. They are checked when a saved cover has the plain
            // cpName.
            int embedded = 0;
            for (OnlineServiceListItem entry : c4aList) {
                if (!entry.C4A && OnlineService.ServiceProvider.isCastProvider(entry.cpName, this.getActivity())) {
                    this.serviceItems.add(embedded++, new OnlineService(entry.pkgId, entry.cpName, savedCovers != null && savedCovers.containsKey(entry.cpName), true));
                }
            }
            // With no adapter yet, the list is rebuilt but nothing is notified. A later
            // onCreateView adapter reads the same list.
            if (this.adapter == null) return;
        } else {
            // On a failed response with no adapter, the list is left as it was.
            if (this.adapter == null) return;

            this.serviceItems.clear();
            this.serviceItems.addAll(HomeAppsFragment.getAllPackages(this.getActivity()));
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Preserves list order, which saveChanges relies on to store covers in on-screen order.
     */
    private List<OnlineService> getCheckedServices() {
        ArrayList checkedServices = new ArrayList();
        Iterator iterator = this.serviceItems.iterator();

        while (iterator.hasNext()) {
            OnlineService service = (OnlineService) iterator.next();
            if (service.isChecked()) {
                checkedServices.add(service);
            }
        }

        return checkedServices;
    }

    /**
     * With no socket address, nothing is sent and the list stays as it is. The callback is cached
     * under the address, replacing any earlier callback stored for it, before the request goes
     * out.
     */
    private void requestServices() {
        Pair socketAddress = this.getDatabaseRouteSocketAddress(false);
        if (socketAddress != null) {
            OnlineServiceEditFragment.ResponseCallback callback = new OnlineServiceEditFragment.ResponseCallback();
            ((Map) this.mDataCallbackCache).put(socketAddress.first, callback);
            AsyncSocketManager.getInstance().sendWithCallback((InetSocketAddress) socketAddress.first, new ContentsProviderListRequest(), callback);
        }

    }

    /**
     * Keys are cover names in query order; a later row with the same name replaces the value but
     * keeps the first position. It returns an empty map for an empty table and null on
     * SQLException or a null helper. The helper is released only if it was obtained.
     */
    private LinkedHashMap<String, com.lge.media.musicflow.musiccover.OnlineService> loadSavedCovers() {
        PlaylistsDbHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(this.getActivity(), PlaylistsDbHelper.class);
            if (helper != null) {
                LinkedHashMap<String, com.lge.media.musicflow.musiccover.OnlineService> covers = new LinkedHashMap<>();
                Iterator iterator = helper.getMusicCoverDao().queryBuilder().query().iterator();

                while (iterator.hasNext()) {
                    com.lge.media.musicflow.musiccover.OnlineService cover = (com.lge.media.musicflow.musiccover.OnlineService) iterator.next();
                    covers.put(cover.getName(), cover);
                }

                return covers;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return null;
    }

    /**
     * Replaces the stored covers with the checked services.
     * @return false if no service is checked, after showing an alert
     */
    public boolean saveChanges() {
        OnlineServiceStore store = new OnlineServiceStore(this.getActivity());
        LinkedHashMap<String, com.lge.media.musicflow.musiccover.OnlineService> savedServices = this.loadSavedCovers();
        // An empty list, for example before the speaker has answered, deletes every saved cover
        // and returns true without any alert.
        if (this.serviceItems.isEmpty()) {
            if (savedServices != null) {
                ArrayList<Long> removeIds = new ArrayList<>();
                Iterator iterator = savedServices.values().iterator();

                while (iterator.hasNext()) {
                    com.lge.media.musicflow.musiccover.OnlineService cover = (com.lge.media.musicflow.musiccover.OnlineService) iterator.next();
                    removeIds.add(Long.valueOf(cover.getRowId()));
                }

                store.removeByIds(removeIds);
            }

            return true;
        }

        List checkedApps = new ArrayList();
        List uncheckedApps = new ArrayList();
        PackageManager packageManager = this.getActivity().getPackageManager();
        Iterator serviceIterator = this.serviceItems.iterator();

        while (serviceIterator.hasNext()) {
            OnlineService info = (OnlineService) serviceIterator.next();
            if (!info.isLocal() && !info.isC4a()) {
                try {
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(info.getPackageName(), 0);
                    if (info.isChecked()) {
                        checkedApps.add(appInfo);
                        continue;
                    }

                    uncheckedApps.add(appInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    // Missing packages are skipped
                }
            }
        }

        List checkedServices = this.getCheckedServices();
        // With nothing checked, the alert is shown, storage is left untouched, and false is
        // returned.
        if (checkedServices.isEmpty()) {
            new AlertDialog.Builder(this.getActivity()).setMessage(this.getString(R.string.music_cover_edit_online_streaming_service_count_alert)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
            return false;
        }

        // All old rows are removed before the checked entries are added. Re-saving therefore never
        // duplicates a cover, and the stored order follows the current list.
        ArrayList<Long> removeApps = new ArrayList<>();
        Iterator iterator;
        if (savedServices != null) {
            iterator = savedServices.values().iterator();

            while (iterator.hasNext()) {
                com.lge.media.musicflow.musiccover.OnlineService cover = (com.lge.media.musicflow.musiccover.OnlineService) iterator.next();
                removeApps.add(Long.valueOf(cover.getRowId()));
            }

            store.removeByIds(removeApps);
        }

        iterator = checkedServices.iterator();

        while (iterator.hasNext()) {
            OnlineService service = (OnlineService) iterator.next();
            // getIconResId substitutes the default album art when no icon id was set.
            store.add(service.getPackageName(), service.getName(), service.getIconResId(), service.isChecked(), service.isLocal());
        }

        return true;
    }

    class ServiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout layout;
        CheckBox checkBox;
        ImageView coverArt;
        TextView titleText;
        LinearLayout googleCastLayout;
        TextView googleCastText;
        ImageView moveUpButton;
        ImageView moveDownButton;

        public ServiceViewHolder(View view) {
            super(view);
            this.layout = (LinearLayout) view.findViewById(R.id.item_layout);
            this.checkBox = (CheckBox) view.findViewById(R.id.list_item_check_box);
            this.coverArt = (ImageView) view.findViewById(R.id.list_item_cover_art);
            this.titleText = (TextView) view.findViewById(R.id.list_item_title);
            this.googleCastText = (TextView) view.findViewById(R.id.list_item_google_cast);
            this.googleCastLayout = (LinearLayout) view.findViewById(R.id.google_cast_layout);
            this.moveUpButton = (ImageView) view.findViewById(R.id.list_item_move_up);
            this.moveDownButton = (ImageView) view.findViewById(R.id.list_item_move_down);
            this.layout.setOnClickListener(this);
            this.moveUpButton.setOnClickListener(this);
            this.moveDownButton.setOnClickListener(this);
            // Above the default font scale, titles may wrap to three lines instead of being cut to
            // one.
            this.titleText.setMaxLines(view.getContext().getResources().getConfiguration().fontScale > 1.0f ? 3 : 1);
            this.googleCastText.setMaxLines(view.getContext().getResources().getConfiguration().fontScale > 1.0f ? 3 : 1);
        }

        /**
         * notifyItemMoved animates the swap, and notifyDataSetChanged rebinds every row so the
         * end-button enabled states and labels match the new positions. Scrolling keeps the moved
         * row visible.
         */
        private void moveItem(int fromPosition, int toPosition) {
            OnlineService item = OnlineServiceEditFragment.this.serviceItems.remove(fromPosition);
            OnlineServiceEditFragment.this.serviceItems.add(toPosition, item);
            OnlineServiceEditFragment.this.adapter.notifyItemMoved(fromPosition, toPosition);
            OnlineServiceEditFragment.this.adapter.notifyDataSetChanged();
            OnlineServiceEditFragment.this.recyclerView.scrollToPosition(toPosition);
        }

        public void onClick(View view) {
            int position = this.getAdapterPosition();
            if (view.getId() == R.id.list_item_move_up) {
                // The target is clamped at the top; position 0 moves to 0, which removes and
                // reinserts in place.
                this.moveItem(position, Math.max(position - 1, 0));
                // announceForAccessibility exists only from API 16, so older devices skip the
                // spoken confirmation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    return;
                }

                view.announceForAccessibility(OnlineServiceEditFragment.this.getText(R.string.label_moved_up));
            } else if (view.getId() == R.id.list_item_move_down) {
                // The target is clamped at the last index, so the bottom row stays where it is.
                this.moveItem(position, Math.min(position + 1, OnlineServiceEditFragment.this.serviceItems.size() - 1));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    return;
                }

                view.announceForAccessibility(OnlineServiceEditFragment.this.getText(R.string.label_moved_down));
            } else {
                OnlineService item = OnlineServiceEditFragment.this.adapter.getItem(position);
                if (item == null) {
                    return;
                }

                // Flipping the checkbox fires the listener set in bindHolder, which writes the new
                // state into the service itself.
                this.checkBox.setChecked(!this.checkBox.isChecked());
                OnlineServiceEditFragment.this.adapter.notifyDataSetChanged();
            }
        }
    }

    class ServiceAdapter extends RecyclerView.Adapter {
        ServiceAdapter() {
        }

        public ServiceViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(OnlineServiceEditFragment.this.getActivity()).inflate(R.layout.item_online_service_edit_list, parent, false);
            DeviceUtils.attachRippleTouch(view);
            return new ServiceViewHolder(view);
        }

        public OnlineService getItem(int position) {
            return OnlineServiceEditFragment.this.serviceItems.get(position);
        }

        /**
         * Strips the name suffix for display and picks the image source. A non-local "_c4a" entry
         * uses the provider cover when the stripped name is a known provider, otherwise the app
         * icon. Other non-local entries use the app icon, and local entries use the cast cover
         * looked up by full name.
         */
        public void bindHolder(ServiceViewHolder holder, int position) {
            final OnlineService service = this.getItem(position);
            RequestCreator req = null;
            final FragmentActivity activity = OnlineServiceEditFragment.this.getActivity();
            String name = service.getName();
            // replace removes every occurrence, not just the trailing one. For example,
            // "Radio_c4a" is shown as "Radio".
            if (name.endsWith("_c4a")) {
                name = name.replace("_c4a", "");
            } else if (service.getName().endsWith("_btfi")) {
                name = name.replace("_btfi", "");
            }

            holder.titleText.setText(name);
            holder.googleCastLayout.setVisibility(View.GONE);
            int placeHolder = R.drawable.ic_panel_album_art_default;
            if (!service.isLocal() && service.isC4a()) {
                placeHolder = R.drawable.speaker_function_googlecast;
                holder.googleCastLayout.setVisibility(View.VISIBLE);
                if (!OnlineService.ServiceProvider.matchesName(name, activity)) {
                    req = AppIconLoader.load(activity, service.getPackageName());
                } else {
                    int iconResId = OnlineService.ServiceProvider.getCoverResIdForName(name, activity);
                    req = Picasso.with(activity).load(iconResId);
                }
            } else if (!service.isLocal()) {
                req = AppIconLoader.load(activity, service.getPackageName());
            } else {
                int iconResId = OnlineService.ServiceProvider.getCoverResIdForCast(service.getName(), activity);
                req = Picasso.with(activity).load(iconResId);
            }

            // Every branch assigns req, and the placeholder also serves as the error image when
            // loading fails.
            req.placeholder(placeHolder).error(placeHolder).fit().into(holder.coverArt);
            // The old listener is cleared first. Otherwise setChecked on a recycled holder would
            // write this row's state into the previously bound service.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(service.isChecked());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    service.setChecked(isChecked);
                }
            });
            // The move buttons are disabled at the ends, so the clamps in onClick only matter for
            // stale positions.
            holder.moveUpButton.setEnabled(position != 0);
            holder.moveDownButton.setEnabled(position != this.getItemCount() - 1);
            holder.moveUpButton.setContentDescription(OnlineServiceEditFragment.this.getString(R.string.label_move_up, new Object[]{name}));
            holder.moveDownButton.setContentDescription(OnlineServiceEditFragment.this.getString(R.string.label_move_down, new Object[]{name}));
        }

        public int getItemCount() {
            return OnlineServiceEditFragment.this.serviceItems.size();
        }

        /**
         * OnlineService does not override hashCode, so the id follows object identity rather than
         * content.
         */
        public long getItemId(int position) {
            return OnlineServiceEditFragment.this.serviceItems.get(position).hashCode();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ServiceViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    private class ResponseCallback implements AsyncSocketManager.ResponseCallback {
        private ResponseCallback() {
        }

        public void deliverResponse(final ContentsProviderListResponse response) {
            // The response is dropped once the activity reference is gone. runOnUiThread is needed
            // because refreshServices touches the list and the adapter.
            if (OnlineServiceEditFragment.this.mActivityReference != null && OnlineServiceEditFragment.this.mActivityReference.get() != null) {
                OnlineServiceEditFragment.this.mActivityReference.get().runOnUiThread(new Runnable() {
                    public void run() {
                        OnlineServiceEditFragment.this.refreshServices(response);
                    }
                });
            }

        }

        @Override
        public void onMessageReceived(final MultiroomResponse response) {
            // Expects the reply to a ContentsProviderListRequest to be a
            // ContentsProviderListResponse and casts it accordingly.
            deliverResponse((ContentsProviderListResponse) response);
        }
    }
}
