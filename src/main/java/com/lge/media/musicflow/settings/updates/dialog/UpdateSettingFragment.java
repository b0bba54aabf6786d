/*
 * Settings screen that lists registered speakers with their firmware update status, shows the app
 * version and opens the update flow. onCreate reads the app version name, then
 * checkSpeakerVersions builds one SpeakerUpdateInfo per registered route from
 * UpdateVersionCheckAPI bit flags and keeps the ones needing updates in updatableSpeakers. 500 ms
 * later, onCheckFinished marks the check complete and refreshes the adapter; each drawn row calls
 * updateUpdateButton, which shows an icon that opens UpdateDialogFragment. A result for that
 * dialog's request code finishes the activity. Tapping a row shows version details, asking the
 * speaker for its backend version first when none is known.
 */
package com.lge.media.musicflow.settings.updates.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.SystemVersionRequest;
import com.lge.media.musicflow.route.model.SystemVersionResponse;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class UpdateSettingFragment extends BaseSettingsFragment {
    /**
     * Static, so every instance shares it; parseAppVersion clears and refills it.
     */
    private static List<Integer> versionParts = new ArrayList<>();
    /**
     * Backs the adapter directly, so list positions and adapter positions are the same index.
     */
    private ArrayList<SpeakerUpdateInfo> speakers = new ArrayList<>();
    /**
     * Holds the same objects as speakers, limited to entries with at least one update flag; it is
     * passed to UpdateDialogFragment.
     */
    private ArrayList<SpeakerUpdateInfo> updatableSpeakers = new ArrayList<>();
    /**
     * onCheckFinished moves it to CHECK_COMPLETE, and updateUpdateButton acts only in that state.
     */
    private UpdateCheckState checkState = UpdateCheckState.BEFORE_CHECK;

    private String appVersion = null;
    private boolean anyUpdateFound = false;
    private boolean updateReady = false;
    /**
     * Counts rapid taps on the app version; it is reset by tapHandler 1500 ms after the last tap,
     * or by enableDeveloperMode.
     */
    private int devTapCount = 0;
    private ImageView speakerIcon;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment.
     */
    private Handler tapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The delayed reset message posted by onAppVersionClick.
                case 1013: // 0x3f5
                    devTapCount = 0;
                    return;
                default:
                    return;
            }
        }
    };

    private enum UpdateCheckState {
        BEFORE_CHECK,
        CHECK_COMPLETE,
        DOWNLOADING,
        READY,
        INPROGRESS
    }

    public static class SpeakerUpdateInfo implements Serializable {
        public UUID speakerId;
        public InetSocketAddress speakerAddress;
        /**
         * Stays -1 until checkSpeakerVersions sets it to 0.
         */
        public int updateState = -1;
        public String productType;
        public String speakerName;
        public int retryCount = 0;
        /**
         * Holds the available new versions, or only the backend version when no update flag is
         * set; the list rows and onItemClick read it.
         */
        public SystemVersionResponse versionInfo = null;
        public boolean selected = false;
        public boolean flagged;

        public SpeakerUpdateInfo(UUID id, InetSocketAddress address, String type, String name,
                                 SystemVersionResponse versionInfo) {
            this.speakerId = id;
            this.speakerAddress = address;
            this.productType = type;
            this.speakerName = name;
            this.versionInfo = versionInfo;
        }

        public int getIconResId() {
            return ProductModel.getNormalIconRes(this.productType);
        }
    }

    private void showSpeakerInfo(int position) {
        // position indexes speakers, which matches the adapter position because the adapter is
        // backed by that list.
        VersionInfoDialog speakerVersionInfo = VersionInfoDialog.newInstance(this.speakers
                .get(position).versionInfo);
        speakerVersionInfo.show(this.getActivity().getSupportFragmentManager(), "");
    }

    public static UpdateSettingFragment newInstance() {
        return new UpdateSettingFragment();
    }

    private void onSpeakerLayoutClick(View view) {
        // Shows an alert only when no speaker with a bridge is present; otherwise the tap does
        // nothing.
        if (!hasSpeakersWithBridge()) {
            showAlertDialog();
        }
    }

    private void parseAppVersion() {
        UpdateSettingFragment.versionParts.clear();
        // Splits on a literal dot, since split takes a regex; "1.2.3" gives [1, 2, 3], and each
        // part must parse as a decimal integer.
        String[] tokens = this.appVersion.split("\\.");
        for (String part : tokens) {
            UpdateSettingFragment.versionParts.add(Integer.parseInt(part));
        }
    }

    private void onAppVersionClick(View view) {
        this.devTapCount = this.devTapCount + 1;
        // Each tap cancels the pending reset and posts a new one 1500 ms later, so the count
        // survives only while taps come less than 1.5 s apart; the 21st such tap enables developer
        // mode.
        this.tapHandler.removeCallbacksAndMessages(null);
        this.tapHandler.sendEmptyMessageDelayed(1013, 1500L);
        if (this.devTapCount > 20) {
            this.enableDeveloperMode();
        }
    }

    private void enableDeveloperMode() {
        // Resets the counter first; the toast and the preference write happen only when the mode
        // is off, so later bursts of taps are silent.
        this.devTapCount = 0;
        if (!this.isDeveloperModeEnabled()) {
            Toast.makeText(this.getActivity().getApplicationContext(), "Developer mode enabled", Toast.LENGTH_SHORT).show();
            this.mPreferences.edit().putBoolean(".developer.enabled", true).apply();
        }
    }

    private void updateUpdateButton() {
        // Rows can be drawn before the delayed check completes, so the icon is only set once the
        // check is complete.
        if (this.checkState != UpdateCheckState.CHECK_COMPLETE) {
            return;
        }
        if (this.updateReady) {
            this.speakerIcon.setVisibility(View.VISIBLE);
            this.speakerIcon.setImageResource(R.drawable.ic_set_update);
            // The listener is reattached every time a row is drawn. The dialog is opened with
            // UDPATE_DIALOG_REQUEST_CODE, which onActivityResult matches.
            this.speakerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UpdateDialogFragment updateDialog = UpdateDialogFragment
                            .newInstance(updatableSpeakers);
                    updateDialog.setTargetFragment(UpdateSettingFragment.this, MultiroomDialogFragment.UDPATE_DIALOG_REQUEST_CODE);
                    updateDialog.show(UpdateSettingFragment.this.mActivityReference.get().getSupportFragmentManager(),
                            "update_dialog");
                }
            });
        }
    }

    private void checkSpeakerVersions() {
        // Unregistered routes are skipped, so they get no row.
        for (MusicFlowRoute route : this.getMediaRouteMap().values()) {
            if (!route.isRegistered()) continue;

            String productType = route.getModelName();
            InetSocketAddress address = route.getSocketAddress();
            UUID uuid = route.getUuid();
            String displayName = route.getDisplayName();
            String beVersion = UpdateVersionCheckAPI.getNewBeVersion(productType);
            String micomVersion = UpdateVersionCheckAPI.getNewMicomVersion(productType);
            String dspVersion = UpdateVersionCheckAPI.getNewDspVersion(productType);
            String hdmiVersion = UpdateVersionCheckAPI.getNewHdmiVersion(productType);

            // bit flags: 1 = backend, 2 = micom, 4 = dsp, 8 = hdmi
            int updateFlags = UpdateVersionCheckAPI.getVersionAvailable(route);
            if (updateFlags > 0) {
                SystemVersionResponse versionResponse = new SystemVersionResponse(
                        true,
                        (updateFlags & 1) != 0 ? beVersion : null,
                        (updateFlags & 2) != 0 ? micomVersion : null,
                        (updateFlags & 4) != 0 ? dspVersion : null,
                        (updateFlags & 8) != 0 ? hdmiVersion : null);
                this.speakers.add(new SpeakerUpdateInfo(uuid, address, productType, displayName, versionResponse));
                // get(size - 1) is the entry that was just added.
                this.speakers.get(this.speakers.size() - 1).updateState = 0;
                this.updatableSpeakers.add(this.speakers.get(this.speakers.size() - 1));
                this.anyUpdateFound = true;
            } else {
                // With no flags, only the backend version is kept, and the row shows "latest
                // version" unless it is empty.
                SystemVersionResponse versionResponse = new SystemVersionResponse(false, beVersion, null, null, null);
                this.speakers.add(new SpeakerUpdateInfo(uuid, address, productType, displayName, versionResponse));
                this.speakers.get(this.speakers.size() - 1).updateState = 0;
            }
        }
        // Runs after the loop even when no route is registered, so the progress bar is always
        // hidden.
        scheduleCheckDone();
    }

    private void scheduleCheckDone() {
        // The delay is posted on the calling thread's looper.
        new Handler().postDelayed(this::onCheckFinished, 500L);
    }

    private void onCheckFinished() {
        this.checkState = UpdateCheckState.CHECK_COMPLETE;
        this.setProgressBarVisibility(false);
        if (this.anyUpdateFound) {
            this.updateReady = true;
        }
        // The adapter is null until onCreateView; the refresh redraws rows, and each redrawn row
        // calls updateUpdateButton, which makes the update icon appear.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getTitle() {
        return this.getString(R.string.settings_updates);
    }

    @Override
    public void createAdapter(View view) {
        this.adapter = new ArrayAdapter<SpeakerUpdateInfo>(this.getActivity(), R.layout.item_setting_list, this.speakers) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled row is reused; otherwise a new one is inflated.
                if (convertView == null) {
                    convertView = ((LayoutInflater) UpdateSettingFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_setting_list, null);
                }
                TextView titleText = (TextView) convertView.findViewById(R.id.setting_list_item_title);
                TextView statusText = (TextView) convertView.findViewById(R.id.setting_list_option_text_first);
                ImageView updateIcon = (ImageView) convertView.findViewById(R.id.setting_list_option_imageview);
                ImageView productIcon = (ImageView) convertView.findViewById(R.id.list_item_image);
                ((ImageView) convertView.findViewById(R.id.setting_list_option_imageview)).setContentDescription(UpdateSettingFragment.this.getString(R.string.label_update));
                statusText.setVisibility(View.GONE);
                updateIcon.setVisibility(View.GONE);
                productIcon.setVisibility(View.GONE);
                productIcon.setVisibility(View.VISIBLE);
                productIcon.setBackgroundResource(ProductModel.getIconRes(UpdateSettingFragment.this.speakers.get(position).productType));
                // Status order: "need to update" when a new version was found; otherwise "-" when
                // the backend version is empty, else "latest version".
                if (this.getItem(position).versionInfo.getNewVersionFound()) {
                    statusText.setText(UpdateSettingFragment.this.getString(R.string.need_to_update));
                } else {
                    if (TextUtils.isEmpty(this.getItem(position).versionInfo.getBackendVersion())) {
                        statusText.setText("-");
                    } else {
                        statusText.setText(UpdateSettingFragment.this.getString(R.string.latest_version));
                    }
                }
                statusText.setVisibility(View.VISIBLE);
                titleText.setText(UpdateSettingFragment.this.speakers.get(position).speakerName);
                titleText.setSelected(true);
                // Runs for every drawn row, so the update icon follows the current check state.
                UpdateSettingFragment.this.updateUpdateButton();
                return convertView;
            }
        };
    }

    @Override
    public void setDescription(int descriptionStringId) {
        super.setDescription(descriptionStringId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Finishes the host activity for any result code from the update dialog, but only if the
        // activity is still referenced.
        if (requestCode == MultiroomDialogFragment.UDPATE_DIALOG_REQUEST_CODE && this.mActivityReference != null && this.mActivityReference.get() != null) {
            this.mActivityReference.get().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PackageManager packageManager = this.getActivity().getPackageManager();
            this.appVersion = packageManager.getPackageInfo(this.getActivity().getPackageName(), 0).versionName;
            parseAppVersion();
        } catch (PackageManager.NameNotFoundException nnfe) {
            this.appVersion = "Unidentified";
        }
        // Runs before onCreateView, so speakers is filled before the adapter wraps it.
        checkSpeakerVersions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_update_setting_list, container, false);
        this.listView = (ListView) this.rootView.findViewById(android.R.id.list);
        this.createAdapter(this.rootView);
        this.setDescription(R.string.update_description);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.rootView.findViewById(R.id.app_version_layout).setOnClickListener(this::onAppVersionClick);
        this.rootView.findViewById(R.id.speaker_version_layout).setOnClickListener(this::onSpeakerLayoutClick);
        rootView.findViewById(R.id.app_version_title_textview).setContentDescription(
                getString(R.string.app_version) + ", " + getString(R.string.label_title) + 2);
        rootView.findViewById(R.id.speaker_version_title_textview).setContentDescription(
                getString(R.string.product_update) + ", " + getString(R.string.label_title) + 2);
        TextView appVersionView = (TextView) this.rootView.findViewById(R.id.app_version_textview);
        appVersionView.setText(this.appVersion);
        // For Korean, the spoken description uses digits localized by DeviceUtils.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.KOREAN.getLanguage())) {
            appVersionView.setContentDescription(DeviceUtils.localizeDigits(this.getContext(), this.appVersion));
        } else {
            appVersionView.setContentDescription(this.appVersion);
        }
        // updateUpdateButton uses this view, and it is only called from getView, which runs after
        // this assignment.
        this.speakerIcon = (ImageView) this.rootView.findViewById(R.id.speaker_update_imageview);
        this.setActionBarTitle(this.getTitle());
        ViewCompat.setNestedScrollingEnabled(this.listView, true);
        return this.rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // If a backend or micom version is already known, the details show at once; otherwise the
        // speaker is asked for it.
        if (!TextUtils.isEmpty(this.speakers.get(position).versionInfo.getBackendVersion())
                || !TextUtils.isEmpty(this.speakers.get(position).versionInfo.getMicomVersion())) {
            this.showSpeakerInfo(position);
        } else {
            AsyncSocketManager.ResponseCallback respCb = new AsyncSocketManager.ResponseCallback() {
                @Override
                public void onMessageReceived(MultiroomResponse multiroomResponse) {
                    this.handleVersionResponse((SystemVersionResponse) multiroomResponse);
                }

                public void handleVersionResponse(SystemVersionResponse systemVersionResponse) {
                    // A failed reply shows nothing.
                    if (systemVersionResponse.isResultOk()) {
                        // Stores the backend version in the entry, so the next tap on this row
                        // shows the details without a request.
                        speakers.get(position).versionInfo
                                .setBackendVersion(systemVersionResponse.getBackendVersion());
                        UpdateSettingFragment.this.showSpeakerInfo(position);
                    }
                }
            };
            AsyncSocketManager.getInstance().sendWithCallback(this.speakers.get(position).speakerAddress,
                    new SystemVersionRequest(), respCb);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on resume, in case another screen changed it while this one was
        // hidden.
        this.setActionBarTitle(this.getTitle());
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
