/*
 * Shows the alarms stored on connected speakers in a list and lets the user add, edit, move,
 * switch and delete them, keeping the list in step with the speakers' replies. A speaker joins the
 * speakers list when its product info reaches updateSpeakerList, which then asks that speaker for
 * its alarms; when a route is removed, the speaker and its alarms are dropped. Each user action
 * sets a numeric state on an AlarmItem and sends an AlarmSetRequest through sendRequest. The reply
 * then reaches handleAlarmSetResponse on the UI thread, which applies the change according to that
 * state. When a confirmed alarm carries a playlist, its songs are read from the local database and
 * uploaded in slices of at most 200, and while the fragment is started, update-start messages can
 * bring up an updating dialog.
 */
package com.lge.media.musicflow.settings.alarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.AlarmListRequest;
import com.lge.media.musicflow.route.model.AlarmListResponse;
import com.lge.media.musicflow.route.model.AlarmSetRequest;
import com.lge.media.musicflow.route.model.AlarmSetResponse;
import com.lge.media.musicflow.route.model.MultiroomRequest;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.SetAlarmPlaylistRequest;
import com.lge.media.musicflow.route.model.SetAlarmPlaylistResponse;
import com.lge.media.musicflow.route.model.UpdateStartResponse;
import com.lge.media.musicflow.settings.speaker.AlarmListAdapter;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.speaker.SpeakerInfo2;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public class SpeakerUpdateFragment extends SpeakerRouteFragment
        implements MediaRouteService.RouteListener, AlarmListAdapter.ItemListener {

    /**
     * Static, so one song list is shared by every instance of this fragment and its subclasses; it
     * holds the playlist being uploaded and is cleared and refilled before each upload.
     */
    protected static List<AudioItem> songs = new LinkedList<>();
    /**
     * Message types registered with updateListener in onStart and removed in onStop.
     */
    private static final RouteMessageType[] updateRouteTypes = {RouteMessageType.UPDATE_START};
    private RecyclerView recyclerView;
    private AlarmListAdapter adapter;
    /**
     * Filled by updateSpeakerList and shrunk by removeSpeaker and refreshSpeaker; when it is
     * empty, the add and edit dialogs are refused with a toast.
     */
    protected List<SpeakerInfo2> speakers = Collections.synchronizedList(new ArrayList<SpeakerInfo2>());

    /**
     * Non-null only while the multi-select mode is active; set in startActionMode and cleared in
     * onDestroyActionMode, and read by onItemClick to choose between toggling selection and
     * opening the edit dialog.
     */
    public ActionMode actionMode = null;
    /**
     * Backing list handed to the adapter in onCreate; it is re-sorted after each alarm list
     * arrives, while alarms confirmed later are appended at the end.
     */
    private ArrayList<AlarmItem> alarms = new ArrayList<>();
    /**
     * Alarm returned by the add or edit dialog and sent to a speaker; handleAlarmSetResponse reads
     * it to tell a new alarm from an edit and inserts it into alarms once the speaker confirms.
     */
    private AlarmItem pendingAlarm = null;
    /** The alarm whose playlist is being uploaded; pendingAlarm is cleared after the first chunk. */
    private AlarmItem uploadAlarm = null;
    /**
     * Position of the last tapped row; onActivityResult uses it to find the alarm being edited, so
     * it must still point at that row when the edit dialog returns.
     */
    private int selectedPosition = 0;
    /**
     * Number of songs the speaker has confirmed in the current upload; reset to 0 by
     * sendAllPlaylistSongs and advanced by each ok reply.
     */
    private int songOffset = 0;

    /**
     * Drives the multi-select mode: the toolbar is hidden while it is active, select-all and
     * delete are offered, and every selection is cleared when it ends.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.ab_alarm_edit, menu);
            // Delete is placed in the overflow menu instead of showing as an icon.
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_delete), MenuItemCompat.SHOW_AS_ACTION_NEVER);

            // The activity's toolbar is hidden while the action mode bar is on screen and shown
            // again in onDestroyActionMode.
            if (mActivityReference.get().getToolbar() != null) {
                DeviceUtils.setVisible(mActivityReference.get().getToolbar(), false);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false reports that the menu needed no update after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

            switch (menuItem.getItemId()) {
                case R.id.select_all:
                    // Select all works as a toggle: if every alarm is already selected, all are
                    // cleared; otherwise all become selected. Example: with 3 alarms of which 2
                    // are selected, allSelected ends false and all 3 become selected. With no
                    // alarms, allSelected stays true and the unselected announcement is spoken.
                    boolean allSelected = true;
                    for (AlarmItem alarmItem : alarms) {
                        if (!alarmItem.selected) {
                            allSelected = false;
                            break;
                        }
                    }

                    for (AlarmItem alarmItem : alarms) {
                        alarmItem.selected = !allSelected;
                    }
                    adapter.notifyDataSetChanged();

                    // announceForAccessibility exists from API 16, hence the version check; the
                    // announcement reports the new state.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && recyclerView != null) {
                        if (allSelected) {
                            recyclerView.announceForAccessibility(getString(R.string.label_unselected, getString(R.string.label_select_all)));
                        } else {
                            recyclerView.announceForAccessibility(getString(R.string.label_selected, getString(R.string.label_select_all)));
                        }
                    }
                    return true;
                case R.id.action_delete:
                    // Each selected alarm is marked state 2, and a delete request goes to its own
                    // speaker; the row stays in the list until handleAlarmSetResponse sees the ok
                    // reply and removes it.
                    for (AlarmItem alarm : alarms) {
                        if (alarm.selected) {
                            /** 2: delete */
                            alarm.state = 2;
                            sendRequest(alarm.speaker.address, new AlarmSetRequest(alarm, 2));
                        }
                    }
                    // Ending the mode here also clears every selection flag through
                    // onDestroyActionMode.
                    finishActionMode();
                    return true;
                case R.id.action_close:
                    // The close item is consumed without further action.
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Clearing the field lets startActionMode open a new mode later.
            SpeakerUpdateFragment.this.actionMode = null;

            // Selections are reset so the next mode starts with nothing chosen, and the adapter
            // leaves edit mode.
            for (AlarmItem alarm : alarms) {
                if (alarm.selected) {
                    alarm.selected = false;
                }
            }
            adapter.setEditMode(false);
            adapter.notifyDataSetChanged();

            if (mActivityReference.get().getToolbar() != null) {
                DeviceUtils.setVisible(mActivityReference.get().getToolbar(), true);
            }
        }
    };

    public static SpeakerUpdateFragment newInstance() {
        return new SpeakerUpdateFragment();
    }

    /**
     * Orders alarms by speaker name and, for speakers with the same name, by address through
     * DeviceUtils.compareAddresses; handleAlarmList sorts with it.
     */
    private static int compareAlarms(AlarmItem lhs, AlarmItem rhs) {

        if (lhs.speaker.name.equals(rhs.speaker.name))
            return DeviceUtils.compareAddresses(lhs.speaker.address.getAddress(), rhs.speaker.address.getAddress());
        else
            return lhs.speaker.name.compareTo(rhs.speaker.name);
    }

    /**
     * Reads the members of one user playlist from the local database in ascending "order" and
     * turns each row into an AudioItem through cursorToSong.
     */
    private List<AudioItem> querySongsByPlaylist(long playlistId)
    {
        Cursor cursor = null;

        try {
            PlaylistsDbHelper dbHelper = OpenHelperManager.getHelper(getActivity(), PlaylistsDbHelper.class);
            QueryBuilder qb = dbHelper.getUserPlaylistMemberDao().queryBuilder();
            // order by order
            qb.orderBy("order", true);
            // filter by playlist_id
            qb.where().eq("playlist_id", playlistId);

            // The prepared ORMLite query is compiled against a read-write connection to obtain a
            // raw Android Cursor, so rows can be mapped by column name in cursorToSong.
            AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement) qb.prepare().compile(dbHelper.getConnectionSource().getReadWriteConnection(), StatementBuilder.StatementType.SELECT);
            cursor = compiledStatement.getCursor();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if(cursor != null) {
            cursor.getCount();
        }
        List<AudioItem> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                AudioItem song = cursorToSong(cursor);
                list.add(song);
            } while (cursor.moveToNext());
        }
        // The cursor is closed, and releaseHelper balances the getHelper call above.
        if (cursor != null) {
            cursor.close();
        }
        OpenHelperManager.releaseHelper();
        return list;
    }

    /**
     * Opens the add dialog from the add button. A dialog already shown under the tag
     * "alarm_dialog" blocks a second one, and an empty speakers list shows a toast instead. The
     * result returns through onActivityResult with the add request code.
     */
    private void showAlarmDialog(View v) {
        AlarmSettingDialog alarmDialog = (AlarmSettingDialog) getFragmentManager().findFragmentByTag("alarm_dialog");

        if (alarmDialog == null) {

            if (speakers.isEmpty()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.speaker_not_connected, Toast.LENGTH_SHORT).show();

            } else {
                alarmDialog = AlarmSettingDialog.newInstance(null, speakers);
                alarmDialog.setTargetFragment(this, MultiroomDialogFragment.ALARM_SETTING_DIALOG_ADD_REQUEST_CODE);
                alarmDialog.show(getActivity().getSupportFragmentManager(), "alarm_dialog");
            }
        }
    }

    /**
     * Sends one slice of songs to the uploaded alarm's speaker, along with the offset and total
     * count. Each ok reply advances songOffset and sends the next slice as END. A failed reply
     * stops the upload. Example: 450 songs go as 200 (NEW), 200 (END), 50 (END).
     */
    private void sendPlaylistChunk(final List items, SetAlarmPlaylistRequest.Position position)
    {
        // A callback is built for each chunk and captures items, so each ok reply advances
        // songOffset by the size of the slice it confirms; every chunk carries songs.size() as the
        // total.
        AsyncSocketManager.getInstance().sendWithCallback(uploadAlarm.speaker.address, new SetAlarmPlaylistRequest(getActivity().getApplicationContext(), position, items, uploadAlarm.id, songOffset, songs.size()), new AsyncSocketManager.ResponseCallback() {
            @Override
            public void onMessageReceived(final MultiroomResponse response) {
                handlePlaylistResponse((SetAlarmPlaylistResponse)response);
            }

            void handlePlaylistResponse(SetAlarmPlaylistResponse response){
                // A reply that arrives after the fragment has lost its activity is dropped, and
                // the upload stops there.
                if(mActivityReference == null || mActivityReference.get() == null)
                    return;
                mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(response.isResultOk())
                        {
                            songOffset += items.size();

                            // Every song has been confirmed, so the upload ends. Example: 200
                            // songs go as one NEW slice, after which songOffset is 200 and equals
                            // the size.
                            if(songs.size() == songOffset)
                                return;

                            /** the playlist is sent in chunks of at most 200 songs */
                            if(songs.size()-songOffset > 200)
                                sendPlaylistChunk(songs.subList(songOffset, songOffset+200), SetAlarmPlaylistRequest.Position.END);
                            else
                                sendPlaylistChunk(songs.subList(songOffset, songs.size()), SetAlarmPlaylistRequest.Position.END);
                        }
                    }
                });
            }
        });
    }
    /**
     * Changes visibility only when it differs from the wanted state, and ignores a null view.
     */
    private void setViewVisible(View view, boolean toVisible) {
        if (view == null)
            return;

        int visibility = view.getVisibility();
        if (toVisible && visibility != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        } else if (!toVisible && visibility != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Removes every alarm whose speaker has the removed route's uuid, then redraws the list; this
     * runs on the UI thread because alarms is the adapter's backing list.
     */
    private void removeAlarmsOfSpeaker(MusicFlowRoute route) {
        if (mActivityReference == null ||mActivityReference.get() == null) return;

            final UUID uuid = route.getUuid();
        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListIterator<AlarmItem> alarmIterator = alarms.listIterator();

                while (alarmIterator.hasNext()) {
                    AlarmItem alarm = alarmIterator.next();

                    if (uuid.equals(alarm.speaker.deviceUuid)) {
                        alarmIterator.remove();
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds an AudioItem from one playlist-member row, looking up each column by name; the album
     * art and data strings are parsed into Uris.
     */
    protected AudioItem cursorToSong(Cursor cursor) {

        final int columnIndexId;
        final int columnIndexSongName;
        final int columnIndexArtistName;
        final int columnIndexDuration;
        final int columnIndexAlbumArt;
        final int columnIndexFileExist;
        final int columnIndexFileSize;
        final int columnIndexAlbumId;
        final int columnIndexAlbumName;
        final int columnMime;

        columnIndexId = cursor.getColumnIndex("media_id");
        columnIndexSongName = cursor.getColumnIndex("title");
        columnIndexArtistName = cursor.getColumnIndex("artist");
        columnIndexAlbumName = cursor.getColumnIndex("album");
        columnIndexAlbumId = cursor.getColumnIndex("album_id");
        columnIndexDuration = cursor.getColumnIndex("duration");
        columnIndexAlbumArt = cursor.getColumnIndex("album_art");
        columnIndexFileExist = cursor.getColumnIndex("data");
        columnIndexFileSize = cursor.getColumnIndex("size");
        columnMime = cursor.getColumnIndex("mime_type");
        return new AudioItem(
                cursor.getLong(columnIndexId),
                cursor.getString(columnIndexSongName),
                cursor.getString(columnIndexAlbumName),
                Uri.parse(cursor.getString(columnIndexAlbumArt)),
                cursor.getString(columnIndexArtistName),
                cursor.getLong(columnIndexDuration),
                cursor.getLong(columnIndexAlbumId),
                Uri.parse(cursor.getString(columnIndexFileExist)),
                cursor.getLong(columnIndexFileSize),
                cursor.getString(columnMime));
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        // Saved first so onActivityResult can find this alarm after the edit dialog closes.
        selectedPosition = position;

        // In action mode, a tap flips the row's selection instead of opening the dialog.
        if(actionMode != null) {
            /** in action mode. Don't allow to edit by single tap  */
            alarms.get(position).selected = !alarms.get(position).selected;
            adapter.notifyDataSetChanged();


        } else {
            if(speakers.size() == 0)
            {
                Toast.makeText(getActivity().getApplicationContext(), R.string.speaker_not_connected, Toast.LENGTH_SHORT).show();
            }
            else
            {
                /** 1: tell it is for editing an existing alarm item */
                alarms.get(position).state = 1;

                // The dialog receives the alarm itself and the current speakers; its result comes
                // back through onActivityResult with the modify request code.
                AlarmSettingDialog alarmDialog = AlarmSettingDialog.newInstance(alarms.get(position), speakers);
                alarmDialog.setTargetFragment(this, MultiroomDialogFragment.ALARM_SETTING_DIALOG_MODIFY_REQUEST_CODE);
                alarmDialog.show(getActivity().getSupportFragmentManager(), "alarm_dialog");
            }
        }
    }

    @Override
    public void onItemToggled(View view, boolean isChecked) {
        // The toggle view's tag holds the row position as text, which is parsed to find the alarm.
        AlarmItem alarm = alarms.get(Integer.parseInt(view.getTag().toString()));
        AlarmSetRequest req = null;
        if(!isChecked)
        {
            /** 4: switch off */
            alarm.state = 4;
            req = new AlarmSetRequest(alarm, 4);

        }else{
            /** 3: switch on */
            alarm.state = 3;
            req = new AlarmSetRequest(alarm, 3);
        }

        // The state set above decides how handleAlarmSetResponse treats the reply: for 3 or 4,
        // enabled is updated in place without redrawing the list.
        sendRequest(alarms.get(Integer.parseInt(view.getTag().toString())).speaker.address, req);
    }

    /**
     * Forgets the first cached entry for this route's uuid and asks for its product info again. If
     * that info comes back through updateSpeakerList, the speaker is treated as new there: its old
     * alarms are dropped and its alarm list is requested again.
     */
    protected void refreshSpeaker(MusicFlowRoute route) {
        if (route != null) {
            UUID uuid = route.getUuid();

            Iterator<SpeakerInfo2> speakerIterator = speakers.iterator();

            while (speakerIterator.hasNext()) {
                SpeakerInfo2 speaker = speakerIterator.next();
                if (speaker.deviceUuid.equals(uuid)) {
                    speakerIterator.remove();
                    break;
                }
            }

            fetchProductInfo(uuid, route);
        }
    }

    /**
     * Appends one AlarmItem per entry reported by the speaker at address; entries from an address
     * that matches no known speaker are dropped. Older entries are not cleared here, which is why
     * updateSpeakerList removes a speaker's alarms before asking for its list.
     */
    public void handleAlarmList(AlarmListResponse response, InetSocketAddress address) {
        if (response.isResultOk() && response.getAlarmInfo() != null) {

            for (AlarmListResponse.info info : response.getAlarmInfo()) {
                for (SpeakerInfo2 speaker : speakers) {
                    if (address.equals(speaker.address)) {
                        alarms.add(new AlarmItem(info, speaker));
                        break;
                    }
                }
            }

            // The whole list is re-sorted so alarms from different speakers are grouped by speaker
            // name.
            Collections.sort(alarms, (d1, d2) -> compareAlarms(d1, d2));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies a confirmed AlarmSetRequest according to the state stored on the alarm: 0 new, 1
     * edit, 2 delete, 3 on, 4 off, 5 moved to another speaker, 6 old copy of a moved alarm, and -1
     * marks an alarm already handled. A failed reply only redraws the list and leaves states and
     * pendingAlarm as they were.
     */
    public void handleAlarmSetResponse(AlarmSetResponse response, InetSocketAddress address) {
        if (response.isResultOk()) {

            // A new alarm has no match in alarms yet, so this case is tested before the list is
            // searched.
            if(pendingAlarm != null && pendingAlarm.state == 0)
            {
                /** if it is for new item, pending alarm doesn't have alarm item id. So insert response's it. */
                pendingAlarm.id = response.getID();
                alarms.add(pendingAlarm);

                // triggerTime is passed as the playlist id; -1 means the alarm has no playlist to
                // upload.
                if(pendingAlarm.triggerTime != -1L)
                {
                    songs.clear();
                    songs.addAll(querySongsByPlaylist(pendingAlarm.triggerTime));
                    // sendAllPlaylistSongs stores pendingAlarm in uploadAlarm, so the upload keeps
                    // its target after pendingAlarm is cleared below.
                    sendAllPlaylistSongs();
                }

                adapter.notifyDataSetChanged();
                pendingAlarm = null;

            } else {
                ListIterator<AlarmItem> alarmIterator = alarms.listIterator();

                while (alarmIterator.hasNext()) {
                    AlarmItem alarm = alarmIterator.next();
                    // An alarm matches when both the replying speaker's address and the id in the
                    // reply agree.
                    if (alarm.speaker.address.equals(address) && alarm.id == response.getID()) {

                        if (alarm.state == 2) {
                            alarmIterator.remove();
                            break;
                        } else if (alarm.state == 1) {
                            if(pendingAlarm != null)
                            {
                                // The edited copy from the dialog takes the old object's place in
                                // the list, and the old object is marked as handled.
                                alarmIterator.set(pendingAlarm);

                                if(pendingAlarm.triggerTime != -1L)
                                {
                                    songs.clear();
                                    songs.addAll(querySongsByPlaylist(pendingAlarm.triggerTime));
                                    sendAllPlaylistSongs();
                                }
                                alarm.state = -1;
                            }
                            break;
                        } else if (alarm.state == 3) {
                            // Switch replies update the flag in place and return without redrawing
                            // or clearing pendingAlarm.
                            alarm.enabled = true;
                            alarm.state = -1;
                            return;
                        } else if (alarm.state == 4) {
                            alarm.enabled = false;
                            alarm.state = -1;
                            return;
                        } else if(alarm.state == 6){
                            alarmIterator.remove();    /** when it is edited w/ speaker change, delete old one and insert new one */
                            break;
                        }
                        break;
                    }

                    /** 5: the alarm was moved to another speaker */
                    if(alarm.state == 5){
                        // Reached for alarms that did not match the reply: the reply to a move
                        // comes from the new speaker, so the old alarm in state 5 is found here,
                        // and the first such alarm makes the new copy join the list under the
                        // reply's id.
                        if(pendingAlarm != null) {
                            pendingAlarm.id = response.getID();
                            alarms.add(pendingAlarm);

                            if(pendingAlarm.triggerTime != -1L) {
                                alarm.state = 2; /** change to delete, so that delete the old one w/ deleting this, it can delete playlist through outside of node */
                                sendRequest(alarm.speaker.address, new AlarmSetRequest(alarm, 2));
                                songs.clear();
                                songs.addAll(querySongsByPlaylist(pendingAlarm.triggerTime));
                                sendAllPlaylistSongs();
                            } else {
                                // Without a playlist, the old speaker is sent state 6, carrying
                                // the new id in flags and the new speaker's host address in note;
                                // its ok reply then matches the old alarm in state 6 and removes
                                // it.
                                alarm.state = 6;
                                alarm.flags = pendingAlarm.id;
                                alarm.note = pendingAlarm.speaker.address.getAddress().getHostAddress();
                                sendRequest(alarm.speaker.address, new AlarmSetRequest(alarm, 6));
                            }
                            // Returns before the redraw and before pendingAlarm is cleared; the
                            // later reply for the old alarm, handled as state 2 or 6, ends with
                            // both.
                            return;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
                pendingAlarm = null;
            }

        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replies come in through MultiroomCallback and are moved onto the UI thread, because both
     * handlers change alarms and the adapter; response types other than alarm list and alarm set
     * are ignored.
     */
    public void onMultiroomResponse(MultiroomResponse<?> response, final InetSocketAddress address) {
        if(mActivityReference == null || mActivityReference.get() == null)
            return;
        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (response instanceof AlarmListResponse) {
                    handleAlarmList((AlarmListResponse) response, address);
                } else if (response instanceof AlarmSetResponse) {
                    handleAlarmSetResponse((AlarmSetResponse) response, address);
                }
            }
        });
    }

    public void sendRequest(InetSocketAddress address, MultiroomRequest<?> request) {
        // Each request gets a new callback holding the target address, which the handlers use to
        // tie each reply to a speaker.
        AsyncSocketManager.getInstance().sendWithCallback(address, request, new MultiroomCallback(address));
    }

    private class MultiroomCallback implements AsyncSocketManager.ResponseCallback<MultiroomResponse<?>> {

        private InetSocketAddress address;

        MultiroomCallback(InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void onMessageReceived(final MultiroomResponse<?> response) {
            onMultiroomResponse(response, address);
        }
    }

    /**
     * The broadcast is limited to this app's package; when routes are known, their uuids go along
     * as a string list, and with none the extra is left out.
     */
    protected void sendRefreshBroadcast() {
        Context context = getActivity();
        Intent refreshIntent = new Intent("com.lge.media.musicflow.refresh_devices");
        refreshIntent.setPackage(context.getPackageName());
        if (!getMediaRouteMap().isEmpty()) {
            ArrayList<String> uuidList = new ArrayList<>(getMediaRouteMap().size());
            for (MusicFlowRoute route : getMediaRouteMap().values()) {
                uuidList.add(route.getUuid().toString());
            }
            refreshIntent.putStringArrayListExtra("com.lge.media.musicflow.uuid_list", uuidList);
        }
        context.sendBroadcast(refreshIntent);
    }

    /**
     * Removes every cached entry with this route's uuid, whereas refreshSpeaker stops at the
     * first.
     */
    protected void removeSpeaker(MusicFlowRoute route) {
        if (route != null) {
            Iterator<SpeakerInfo2> speakerIterator = speakers.iterator();
            while (speakerIterator.hasNext()) {
                SpeakerInfo2 speaker = speakerIterator.next();
                if (speaker.deviceUuid.equals(route.getUuid())) {
                    speakerIterator.remove();
                }
            }
        }
    }

    /**
     * Does nothing if a mode is already active, and requires the host activity to be a
     * MediaBaseActivity. The action mode's close button, when found, gets an accessibility label.
     */
    public void startActionMode()
    {
        if(actionMode != null)
            return;

        actionMode = ((MediaBaseActivity)getActivity()).startSupportActionMode(actionModeCallback);
        adapter.setEditMode(true);
        adapter.notifyDataSetChanged();

        View closeButton = getActivity().findViewById(R.id.action_mode_close_button);
        if(closeButton != null)
            closeButton.setContentDescription(getString(R.string.label_go_back_to_previous));
    }

    /**
     * Does nothing when no mode is active; finishing the mode runs onDestroyActionMode.
     */
    public void finishActionMode()
    {
        if(actionMode != null)
            actionMode.finish();
    }

    /**
     * Starts uploading songs for pendingAlarm, so songs must already hold the playlist. Example:
     * exactly 200 songs are not over the limit, so the whole list goes as one NEW chunk; an empty
     * list still sends one empty NEW chunk, and its ok reply ends the upload because 0 equals the
     * size.
     */
    public void sendAllPlaylistSongs()
    {
        songOffset = 0;
        uploadAlarm = pendingAlarm;
        List items;
        if(songs.size()>200)
        {
            items = songs.subList(songOffset, 200);
        } else {
            items = songs;
        }

        sendPlaylistChunk(items, SetAlarmPlaylistRequest.Position.NEW);
    }

    /**
     * Receives the dialog's result as a serialized AlarmItem under "alarm_result". A null intent
     * leaves pendingAlarm unchanged, while a missing extra sets it to null and nothing is sent.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent intent) {
        super.onActivityResult(reqCode, resCode, intent);

        if(intent != null) {
            pendingAlarm = (AlarmItem) intent.getSerializableExtra("alarm_result");

            if(pendingAlarm != null) {
                AlarmSetRequest req = null;
                if (reqCode == MultiroomDialogFragment.ALARM_SETTING_DIALOG_ADD_REQUEST_CODE) {
                    /** created new alarm dialog */

                    req = new AlarmSetRequest(pendingAlarm, 0);

                } else if (reqCode == MultiroomDialogFragment.ALARM_SETTING_DIALOG_MODIFY_REQUEST_CODE) {

                    /** edit alarm dialog */
                    if(!alarms.get(selectedPosition).speaker.address.equals(pendingAlarm.speaker.address)) {
                        // A different speaker address means the alarm moved: the old row is marked
                        // 5 and the new copy is sent to the new speaker, whose reply
                        // handleAlarmSetResponse finds through its state-5 search.
                        alarms.get(selectedPosition).state = 5;
                        req = new AlarmSetRequest(pendingAlarm, 5);
                    }
                    else {
                        // Same speaker, so this is an in-place edit with state 1.
                        alarms.get(selectedPosition).state = 1;
                        req = new AlarmSetRequest(pendingAlarm, 1);

                    }
                }

                // Request codes other than add and modify build no request, so nothing is sent.
                if(req != null)
                    sendRequest(pendingAlarm.speaker.address, req);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so route events reach the fragment even while
        // its view is gone.
        MediaRouteService.addRouteListener(this);
        setHasOptionsMenu(true);

        // Created once per fragment, before onCreateView attaches it to the list, and bound to the
        // alarms list.
        adapter = new AlarmListAdapter(getContext(), this, alarms);
        adapter.setHasStableIds(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ab_alarm, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm, container, false);

        TextView textView = (TextView) view.findViewById(R.id.setting_description_text);
        textView.setText(getString(R.string.alarm_description));

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAnimation(null);

        // The empty view starts visible; setEmptyView then lets the adapter switch between it and
        // the list.
        mEmptyView = view.findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.VISIBLE);
        setEmptyView();

        DeviceUtils.setHidden(view.findViewById(R.id.alarm_add_image));

        RelativeLayout buttonView = (RelativeLayout) view.findViewById(R.id.alarm_add_button);
        // The add button opens the same add dialog as the menu item, through showAlarmDialog.
        buttonView.setOnClickListener(v -> showAlarmDialog(v));

        setActionBarTitle(getString(R.string.alarm));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaRouteService.removeRouteListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlarmSettingDialog alarmDialog;
        switch (item.getItemId()) {
            case R.id.alarm_add_item:
                alarmDialog = (AlarmSettingDialog) getFragmentManager().findFragmentByTag("alarm_dialog");
                if (alarmDialog == null) {
                    if (speakers.size() == 0) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.speaker_not_connected, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // With a single speaker, more than 6 alarms (7 or more) blocks adding and
                        // shows a warning; with two or more speakers, this check does not apply.
                        if(speakers.size() == 1 && alarms.size() > 6)
                        {
                            Toast.makeText(mActivityReference.get().getApplicationContext(),
                                    R.string.alarm_warning_comment,Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        alarmDialog = AlarmSettingDialog.newInstance(null, speakers);
                        alarmDialog.setTargetFragment(this, MultiroomDialogFragment.ALARM_SETTING_DIALOG_ADD_REQUEST_CODE);
                        alarmDialog.show(getActivity().getSupportFragmentManager(), "alarm_dialog");
                    }
                }
                break;
            case R.id.alarm_edit_item:
                startActionMode();
                break;
        }
        // Returns true for every item that reaches this point.
        return true;
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        // A new route is handled like a refreshed one: its cached entry is dropped and its product
        // info is fetched again.
        refreshSpeaker(route);
    }

    @Override
    public void onRouteRemoved(MusicFlowRoute route) {
        // Both the speaker entry and its alarms are dropped; the alarm removal runs later on the
        // UI thread.
        removeSpeaker(route);
        removeAlarmsOfSpeaker(route);
    }

    @Override
    public void onRouteSelected(MusicFlowRoute route) {}

    @Override
    public void onRouteUnselected(MusicFlowRoute route) {}

    @Override
    public void onStart() {
        super.onStart();
        // Registered on start and removed in onStop, so update-start messages are handled only
        // while the fragment is started.
        AsyncSocketManager.getInstance().addMessageCallbacks(updateRouteTypes, updateListener);

        fetchAllProductInfo();
        // A refresh broadcast follows the product-info request, carrying the known route uuids.
        sendRefreshBroadcast();
    }

    @Override
    public void onStop() {
        super.onStop();
        AsyncSocketManager.getInstance().removeMessageCallbacks(updateRouteTypes, updateListener);
        // Any open multi-select mode is closed when the fragment stops, which also clears
        // selections.
        finishActionMode();
    }

    @Override
    protected void setEmptyView() {
        // The adapter calls these when its list becomes empty or non-empty; each call shows one of
        // the empty view and the list and hides the other.
        AlarmListAdapter.EmptyStateListener emptyStateListener = new AlarmListAdapter.EmptyStateListener() {
            @Override
            public void onEmpty() {
                setViewVisible(mEmptyView, true);
                setViewVisible(recyclerView, false);
            }

            @Override
            public void onNotEmpty() {
                setViewVisible(mEmptyView, false);
                setViewVisible(recyclerView, true);
            }
        };

        // adapter is created in onCreate, so it exists by the time onCreateView calls this.
        if (adapter != null) {
            adapter.setEmptyStateListener(emptyStateListener);
        }
    }


    @Override
    protected void updateSpeakerList(final UUID deviceUuid, final InetSocketAddress address, final ProductInfoResponse response) {
        // Runs on the main thread because it changes speakers and alarms. Only speakers that
        // answered ok, are registered and are not bridges are taken. A known uuid just has its
        // info updated; an unknown one first loses any stale alarms, then is added and asked for
        // its alarm list, whose reply goes to handleAlarmList.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (response.isResultOk() && response.isRegistered() && !response.isBridge()) {
                    boolean found = false;
                    for (SpeakerInfo2 speaker : speakers) {
                        if (speaker.deviceUuid.equals(deviceUuid)) {
                            found = true;
                            speaker.updateFromResponse(response);
                            break;
                        }
                    }

                    if (!found) {

                        ListIterator<AlarmItem> iterator = alarms.listIterator();

                        while (iterator.hasNext()) {
                            AlarmItem alarm = iterator.next();
                            if (deviceUuid.equals(alarm.speaker.deviceUuid)) {
                                iterator.remove();
                            }
                        }

                        SpeakerInfo2 newSpeaker = new SpeakerInfo2(deviceUuid, response, address);
                        speakers.add(newSpeaker);
                        sendRequest(address, new AlarmListRequest());
                    }
                }
            }
        });
    }

        /**
         * Handles update-start messages registered in onStart: an ok reply with a true result
         * shows the updating dialog, and any other reply clears
         * UpdateVersionCheckAPI.isSpeakerBeingUpdated.
         */
        private AsyncSocketManager.MessageCallback updateListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mActivityReference == null || mActivityReference.get() == null)
                        return;

                    if (message instanceof UpdateStartResponse) {
                        UpdateStartResponse updateStartResponse = (UpdateStartResponse) message;
                        if (updateStartResponse.isResultOk() && updateStartResponse.getResult()) {
                            showUpdatingDialog();
                        } else {
                            UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                        }
                    }
                }
            });
        }
    };
}
