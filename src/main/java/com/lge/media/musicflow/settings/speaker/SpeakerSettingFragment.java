/*
 * Shows the settings list for one speaker and keeps it in step with the device over
 * AsyncSocketManager. The fragment keeps a local copy of each setting in its fields and draws the
 * rows from them; the shared titles list decides which rows exist, and every row is identified by
 * comparing its title with a localized string resource. onCreate reads the SpeakerInfo2 argument,
 * picks a title array and drops rows the model does not support. onStart registers the socket
 * listener and requests the setting info; replies are handled on the main thread, update the
 * fields and may rebuild the titles. Taps either flip a toggle and send a request, open a screen,
 * or open a dialog whose result comes back through onActivityResult.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.AVSyncSetResponse;
import com.lge.media.musicflow.route.model.AutoDisplaySetRequest;
import com.lge.media.musicflow.route.model.AutoDisplaySetResponse;
import com.lge.media.musicflow.route.model.AutoPowerSetRequest;
import com.lge.media.musicflow.route.model.AutoPowerSetResponse;
import com.lge.media.musicflow.route.model.AutoVolumeSetRequest;
import com.lge.media.musicflow.route.model.AutoVolumeSetResponse;
import com.lge.media.musicflow.route.model.BTLimitSetRequest;
import com.lge.media.musicflow.route.model.BTLimitSetStateResponse;
import com.lge.media.musicflow.route.model.BTPartyModeRequest;
import com.lge.media.musicflow.route.model.BTStandBySetRequest;
import com.lge.media.musicflow.route.model.BTStandByStateResponse;
import com.lge.media.musicflow.route.model.DRCSetRequest;
import com.lge.media.musicflow.route.model.DRCSetResponse;
import com.lge.media.musicflow.route.model.GoogleCastUsageShareRequest;
import com.lge.media.musicflow.route.model.GoogleCastUsageShareResponse;
import com.lge.media.musicflow.route.model.GroupCompressStateResponse;
import com.lge.media.musicflow.route.model.InitializeRequest;
import com.lge.media.musicflow.route.model.InitializeResponse;
import com.lge.media.musicflow.route.model.LedSetRequest;
import com.lge.media.musicflow.route.model.LedSetResponse;
import com.lge.media.musicflow.route.model.NightModeSetRequest;
import com.lge.media.musicflow.route.model.NightModeSetResponse;
import com.lge.media.musicflow.route.model.RearSpeakerLevelSetResponse;
import com.lge.media.musicflow.route.model.SetUsageShareRequest;
import com.lge.media.musicflow.route.model.SettingInfoRequest;
import com.lge.media.musicflow.route.model.SettingInfoResponse;
import com.lge.media.musicflow.route.model.SoundEffectSetRequest;
import com.lge.media.musicflow.route.model.SoundEffectSetResponse;
import com.lge.media.musicflow.route.model.SpeakerInfoModifyRequest;
import com.lge.media.musicflow.route.model.SpeakerInfoModifyResponse;
import com.lge.media.musicflow.route.model.TVRemoteSetRequest;
import com.lge.media.musicflow.route.model.TVRemoteSetResponse;
import com.lge.media.musicflow.route.model.UsageShareSetResponse;
import com.lge.media.musicflow.route.model.WooferLevelSetResponse;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.setup.soundbar.SoundBarActivity;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.speaker.SpeakerInfo2;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.widget.SwitchCompatFix;

import java.net.InetSocketAddress;
import java.util.ListIterator;

public class SpeakerSettingFragment extends BaseSettingsFragment {

    /**
     * Set once in onCreate from the "speaker_info" argument. Every request, the listener's address
     * filter and the action bar title read it, so it must be non-null before onStart runs.
     */
    private SpeakerInfo2 speakerInfo = null;

    /**
     * Local copies of the device's on/off settings. They start false, are overwritten by
     * applySettingInfo or by single-setting replies, and onItemClick flips them before the device
     * answers.
     */
    private boolean ledIndicatorOn = false;
    private boolean shareUsage = false;
    private boolean drcOn = false;
    private boolean autoVolumeOn = false;
    private boolean autoDisplayOn = false;
    private boolean autoPowerOn = false;
    private boolean nightModeOn = false;
    private boolean soundEffectOn = false;
    private boolean tvRemoteOn = false;
    private boolean btPartyMode = false;
    private boolean btStandByOn = false;
    private boolean btLimitOn = false;
    private boolean rearSpeakerSurround = false;

    /**
     * Raw device values. avSyncValue is shown multiplied by 10 with an "ms" suffix, and
     * wooferLevel is shown shifted by an offset worked out in getView.
     */
    private int avSyncValue = 0;
    private int wooferLevel = 0;
    /**
     * Zero means the device has not reported the value. getView uses the device offset only when
     * both this and wooferOffset are nonzero.
     */
    private int wooferMax = 0;
    private int wooferOffset = 0;
    private int batteryUsage = 0;
    private int groupCompressState = 0;

    /**
     * Rear speaker level with its range values, handled like the woofer: the level is shifted for
     * display only when both rearSpeakerMax and rearSpeakerOffset are nonzero.
     */
    private int rearSpeakerLevel = 0;
    private int rearSpeakerMax = 0;
    private int rearSpeakerOffset = 0;

    /**
     * Filled only from SettingInfoResponse. While both are empty, the IP row shows the socket's
     * host address and tapping it opens nothing.
     */
    private String ipv4Address;
    private String ipv6Address;

    /**
     * Copied from speakerInfo in onCreate. It picks the fallback woofer display shift and is
     * passed to the level dialogs.
     */
    private String modelName = null;
    /**
     * Holds the name sent in SpeakerInfoModifyRequest until the reply arrives. Only a successful
     * reply copies it into speakerInfo.name.
     */
    private String speakerName = null;

    /**
     * Starts as speakerInfo.iconRes and is written back to it on a successful rename reply.
     * Nothing in this class changes it in between.
     */
    private int nameIndex = 0;

    /**
     * The same array is passed to both register and unregister, so the two calls in onStart and
     * onStop always cover the same message types.
     */
    private static final RouteMessageType[] messageTypes = new RouteMessageType[]{
            RouteMessageType.LED_SET,
            RouteMessageType.DRC_SET,
            RouteMessageType.AUTO_VOL_SET,
            RouteMessageType.AUTO_DISPLAY_SET,
            RouteMessageType.AUTO_POWER_SET,
            RouteMessageType.NIGHT_MODE_SET,
            RouteMessageType.SND_EFFECT_SET,
            RouteMessageType.SETTING_INFO_REQ,
            RouteMessageType.FACTORY_SET,
            RouteMessageType.SPK_INFO_MODIFY,
            RouteMessageType.TV_REMOTE_SET,
            RouteMessageType.USAGE_SHARE_GET,
            RouteMessageType.BT_PARTYMODE_SET,
            RouteMessageType.BT_STANDBY_STATE_NOTI,
            RouteMessageType.GROUP_COMPRESS_STATE_NOTI,
            RouteMessageType.USAGE_SHARE_SET_NOTI,
            RouteMessageType.BT_LIMIT_SET_NOTI,
            RouteMessageType.ON_SURROUND_SET,
    };

    /**
     * Handles every reply for the registered types. All work is reposted to the main looper, so
     * the fields the adapter reads and the views are only changed on the main thread.
     */
    private AsyncSocketManager.MessageCallback socketListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object data) {
            // A new main-looper Handler is made for each message. Messages are therefore handled
            // in the order they were posted.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replies from other speakers are ignored. InetSocketAddress.equals compares
                    // both the host and the port.
                    if (address.equals(speakerInfo.address)) {
                        if (data instanceof SpeakerInfoModifyResponse) {
                            SpeakerInfoModifyResponse res = (SpeakerInfoModifyResponse) data;

                            // A failed rename leaves the old name and icon in place. On success
                            // the title is refreshed from the new speakerInfo.name.
                            if (res.isResultOk()) {
                                speakerInfo.name = speakerName;
                                speakerInfo.iconRes = nameIndex;
                                setActionBarTitle(getTitle());
                                fetchProductInfo(address.getAddress());
                            }

                        } else if (data instanceof InitializeResponse) {
                            InitializeResponse res = (InitializeResponse) data;
                            // On a successful factory reset this screen is popped off the back
                            // stack after a 500 ms pause. A failed reset leaves the screen open.
                            if (res.isResultOk()) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        } else if (data instanceof LedSetResponse) {
                            LedSetResponse res = (LedSetResponse) data;
                            ledIndicatorOn = res.getLEDStatus();

                        } else if (data instanceof SettingInfoResponse) {
                            // When the reply carries a version, the whole menu is rebuilt from it.
                            // Without a version, only the optional TV rows are added to the
                            // current list. In both cases the reply's values are then applied.
                            SettingInfoResponse res = (SettingInfoResponse) data;
                            if (res.isResultOk()) {
                                if (null != res.getSettingInfoVer()) {
                                    buildMenuList(res);
                                } else {
                                    addOptionalMenus(res);
                                }
                                applySettingInfo(res);
                            }
                            // The adapter is attached again for every SettingInfoResponse,
                            // whatever its result, so the ListView redraws against the possibly
                            // rebuilt titles list.
                            listView.setAdapter(adapter);
                        } else if (data instanceof DRCSetResponse) {
                            DRCSetResponse res = (DRCSetResponse) data;
                            drcOn = res.getDRC();
                        } else if (data instanceof AutoVolumeSetResponse) {
                            AutoVolumeSetResponse res = (AutoVolumeSetResponse) data;
                            autoVolumeOn = res.getAutoVolume();
                        } else if (data instanceof AutoDisplaySetResponse) {
                            AutoDisplaySetResponse res = (AutoDisplaySetResponse) data;
                            autoDisplayOn = res.getAutoDisPlay();
                        } else if (data instanceof AutoPowerSetResponse) {
                            AutoPowerSetResponse res = (AutoPowerSetResponse) data;
                            autoPowerOn = res.getAutoPower();
                        } else if (data instanceof AVSyncSetResponse) {
                            AVSyncSetResponse res = (AVSyncSetResponse) data;
                            avSyncValue = res.getAVSync();
                        } else if (data instanceof WooferLevelSetResponse) {
                            WooferLevelSetResponse res = (WooferLevelSetResponse) data;
                            wooferLevel = res.getWooferLevel();
                        } else if (data instanceof NightModeSetResponse) {
                            NightModeSetResponse res = (NightModeSetResponse) data;
                            nightModeOn = res.getNightMode();
                        } else if (data instanceof SoundEffectSetResponse) {
                            SoundEffectSetResponse res = (SoundEffectSetResponse) data;
                            soundEffectOn = res.getSoundEffect();
                        } else if (data instanceof GoogleCastUsageShareResponse) {
                            GoogleCastUsageShareResponse res = (GoogleCastUsageShareResponse) data;
                            shareUsage = res.getSharing();
                        } else if (data instanceof TVRemoteSetResponse) {
                            TVRemoteSetResponse res = (TVRemoteSetResponse) data;
                            tvRemoteOn = res.getTVRemote();
                        } else if (data instanceof BTStandByStateResponse) {
                            BTStandByStateResponse res = (BTStandByStateResponse) data;
                            btStandByOn = res.getBTStandByState();
                        } else if (data instanceof GroupCompressStateResponse) {
                            GroupCompressStateResponse res = (GroupCompressStateResponse) data;
                            groupCompressState = res.getGroupCompressState();
                        } else if (data instanceof UsageShareSetResponse) {
                            UsageShareSetResponse res = (UsageShareSetResponse) data;
                            shareUsage = res.getSharing();
                        } else if (data instanceof BTLimitSetStateResponse) {
                            BTLimitSetStateResponse res = (BTLimitSetStateResponse) data;
                            btLimitOn = res.getBTLimitState();
                        } else if (data instanceof RearSpeakerLevelSetResponse) {
                            RearSpeakerLevelSetResponse res = (RearSpeakerLevelSetResponse) data;
                            rearSpeakerLevel = res.getRearSpeakerLevel();
                        }
                        // Every message from this speaker triggers a redraw, including those whose
                        // type matched no branch above.
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };


    /**
     * Puts the info under "speaker_info", the key onCreate reads. A fragment built without these
     * arguments fails in onCreate.
     */
    public static SpeakerSettingFragment newInstance(SpeakerInfo2 info) {
        final SpeakerSettingFragment fragment = new SpeakerSettingFragment();
        final Bundle args = new Bundle();
        args.putParcelable("speaker_info", info);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies only the fields the reply actually carries, because a null getter means the field is
     * absent. Absent fields keep their current value, which on the first reply is the field
     * default: false, 0 or null.
     */
    private void applySettingInfo(SettingInfoResponse res) {
        Boolean drc = res.getDRC();
        if (null != drc) {
            drcOn = drc;
        }

        Boolean autoVol = res.getAutoVolume();
        if (null != autoVol) {
            autoVolumeOn = autoVol;
        }

        Boolean autoDisplay = res.getAutoDisplay();
        if (null != autoDisplay) {
            autoDisplayOn = autoDisplay;
        }

        Boolean autoPower = res.getAutoPower();
        if (null != autoPower) {
            autoPowerOn = autoPower;
        }

        Boolean night = res.getNightMode();
        if (null != night) {
            nightModeOn = night;
        }

        Boolean sound = res.getSoundEffect();
        if (null != sound) {
            soundEffectOn = sound;
        }

        // Both the STB and the TV remote flags feed tvRemoteOn. When a reply carries both, the TV
        // value is applied second and wins.
        Boolean stb = res.getSTBTVRemote();
        if (null != stb) {
            tvRemoteOn = stb;
        }

        Boolean tv = res.getTVRemote();
        if (null != tv) {
            tvRemoteOn = tv;
        }

        Boolean btStandby = res.getBtStandby();
        if (null != btStandby) {
            btStandByOn = btStandby;
        }

        Boolean btLimit = res.getBtLimit();
        if (null != btLimit) {
            btLimitOn = btLimit;
        }

        Boolean btParty = res.getBTParty();
        if (null != btParty) {
            btPartyMode = btParty;
        }

        Boolean led = res.getLedSet();
        if (null != led) {
            ledIndicatorOn = led;
        }

        Integer avSync = res.getAvAsync();
        if (null != avSync) {
            avSyncValue = avSync;
        }

        Integer battery = res.getBatteryUsage();
        if (null != battery) {
            batteryUsage = battery;
        }

        Integer woofer = res.getWooferLevel();
        if (null != woofer) {
            wooferLevel = woofer;
        }

        // These locals shadow the fields of the same name, so the assignments need "this." to
        // reach the fields.
        Integer wooferMax = res.getWooferMax();
        if (null != wooferMax) {
            this.wooferMax = wooferMax;
        }

        Integer wooferOffset = res.getWooferOffset();
        if (null != wooferOffset) {
            this.wooferOffset = wooferOffset;
        }

        Integer groupCompress = res.getGroupCompress();
        if (null != groupCompress) {
            groupCompressState = groupCompress;
        }

        Integer rearSpeaker = res.getRearSpeakerLevel();
        if (null != rearSpeaker) {
            rearSpeakerLevel = rearSpeaker;
        }

        Integer rearSpeakerMax = res.getRearSpeakerMax();
        if (null != rearSpeakerMax) {
            this.rearSpeakerMax = rearSpeakerMax;
        }

        Integer rearSpeakerOffset = res.getRearSpeakerOffset();
        if (null != rearSpeakerOffset) {
            this.rearSpeakerOffset = rearSpeakerOffset;
        }

        Boolean rearSpeakerState = res.getRearSpeakerState();
        if (null != rearSpeakerState) {
            rearSpeakerSurround = rearSpeakerState;
        }

        String ipV4 = res.getIPV4Address();
        if (null != ipV4) {
            ipv4Address = ipV4;
        }

        String ipV6 = res.getIPV6Address();
        if (null != ipV6) {
            ipv6Address = ipV6;
        }
    }

    /**
     * Finds the toggle that matches the row's title. Rows with no toggle return early, which
     * leaves the switch hidden because getView hides it before calling this. The tv_remote and
     * stb_tv_remote rows share tvRemoteOn.
     */
    private void bindSwitchState(SwitchCompatFix switchView, int position) {
        final boolean checked;

        if (titles.get(position).equals(getString(R.string.led_indicator))) {
            checked = ledIndicatorOn;
        } else if (titles.get(position).equals(getString(R.string.drc))) {
            checked = drcOn;
        } else if (titles.get(position).equals(getString(R.string.auto_volume))) {
            checked = autoVolumeOn;
        } else if (titles.get(position).equals(getString(R.string.auto_display))) {
            checked = autoDisplayOn;
        } else if (titles.get(position).equals(getString(R.string.auto_power))) {
            checked = autoPowerOn;
        } else if (titles.get(position).equals(getString(R.string.night_mode))) {
            checked = nightModeOn;
        } else if (titles.get(position).equals(getString(R.string.sound_effect_for_setting))) {
            checked = soundEffectOn;
        } else if (titles.get(position).equals(getString(R.string.share_usage_date))) {
            checked = shareUsage;
        } else if (titles.get(position).equals(getString(R.string.tv_remote)) || titles.get(position).equals(getString(R.string.stb_tv_remote))) {
            checked = tvRemoteOn;
        } else if (titles.get(position).equals(getString(R.string.bt_stand_by_mode))) {
            checked = btStandByOn;
        } else if (titles.get(position).equals(getString(R.string.bt_connect_limit))) {
            checked = btLimitOn;
        } else
            return;

        // Runs on every bind, because a recycled row view would otherwise keep the previous row's
        // switch state.
        switchView.setCheckedAnimated(checked, false);
        switchView.setVisibility(View.VISIBLE);
    }

    /**
     * Used only when SettingInfoResponse has no version. It adds the remote rows after
     * connect_to_tv when the reply reports them. Both inserts use the same index, so if both are
     * added tv_remote ends up above stb_tv_remote. If connect_to_tv is missing, indexOf gives -1,
     * so the row goes in at index 0.
     */
    private void addOptionalMenus(SettingInfoResponse res) {
        // special case for soundbars
        if (speakerInfo.modelType == 2) {
            // The indexOf checks stop duplicate rows, since a new SettingInfoResponse arrives
            // every time onStart runs.
            if (null != res.getSTBTVRemote() && titles.indexOf(getString(R.string.stb_tv_remote)) == -1) {
                titles.add(titles.indexOf(getString(R.string.connect_to_tv)) + 1, getString(R.string.stb_tv_remote));
            }
            if (null != res.getTVRemote() && titles.indexOf(getString(R.string.tv_remote)) == -1) {
                titles.add(titles.indexOf(getString(R.string.connect_to_tv)) + 1, getString(R.string.tv_remote));
            }
        }
    }

    /**
     * Starts again from the all-models array and lets the response adjust titles in place.
     * connect_to_tv is then dropped for any model type other than 2.
     */
    private void buildMenuList(SettingInfoResponse res) {
        loadTitles(R.array.speaker_setting_for_all_list_array);

        // Takes the Activity for access to resources and edits the same list object the adapter is
        // backed by.
        res.reBuildMenuList(getActivity(), titles);

        if (speakerInfo.modelType != 2) {
            titles.remove(getString(R.string.connect_to_tv));
        }
    }

    /**
     * Used for the action bar title, both when the view is created and after a successful rename.
     */
    @Override
    protected String getTitle() {
        return speakerInfo.name;
    }

    @Override
    public void createAdapter(View v) {
        // The adapter is backed directly by titles. Any change to that list must be followed by
        // notifyDataSetChanged or by attaching the adapter again.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_setting_list, titles) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused. Its title, content description, subtitle, label and
                // switch are all reset below before the row-specific branch, because they still
                // hold whatever an earlier row set.
                View view = convertView;
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.item_setting_list, null);
                }
                TextView titleView = (TextView) view.findViewById(R.id.setting_list_item_title);
                titleView.setText(titles.get(position));
                titleView.setContentDescription(null);

                TextView subtitleView = (TextView) view.findViewById(R.id.setting_list_item_subtitle);
                subtitleView.setVisibility(View.GONE);

                TextView label = (TextView) view.findViewById(R.id.setting_list_option_text_first);
                label.setVisibility(View.GONE);

                SwitchCompatFix switchView = (SwitchCompatFix) view.findViewById(R.id.setting_switch);
                switchView.setVisibility(View.GONE);

                // Switch state is bound before the value rows. A row can have both a switch and a
                // label, and the two are handled independently.
                bindSwitchState(switchView, position);

                // only rows with an option value get their label text updated
                String text = null;

                if (titles.get(position).equals(getString(R.string.av_sync))) {
                    label.setVisibility(View.VISIBLE);
                    // The device value is shown in tens of milliseconds. For example, avSyncValue
                    // 3 is shown as "30ms".
                    text = String.valueOf(avSyncValue * 10) + "ms";
                } else if (titles.get(position).equals(getString(R.string.woofer_level))) {
                    label.setVisibility(View.VISIBLE);
                    int convertStepForDisplay = 0;
                    // With device-supplied values, the shift is the negated offset. For example,
                    // offset -6 gives a shift of 6, so level 4 is shown as "-2". Without them,
                    // LAS650M uses 40 and other models use 20, so level 25 is shown as "5".
                    if (wooferMax != 0 && wooferOffset != 0) {
                        convertStepForDisplay = -wooferOffset;
                    } else if (ProductModel.LAS650M.name().equalsIgnoreCase(modelName)) {
                        convertStepForDisplay = 40;
                    } else {
                        convertStepForDisplay = 20;
                    }
                    text = String.valueOf(wooferLevel - convertStepForDisplay);
                } else if (titles.get(position).equals(getString(R.string.auto_volume))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.auto_volume_description));
                    // Selecting the title and subtitle views turns them on for state-dependent
                    // styling, such as marquee scrolling when the layout enables it.
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);
                } else if (titles.get(position).equals(getString(R.string.auto_display))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.auto_display_description));
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);
                } else if (titles.get(position).equals(getString(R.string.auto_power))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.auto_power_description));
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);
                } else if (titles.get(position).equals(getString(R.string.connect_to_tv))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.connect_to_tv_description));
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);
                } else if (titles.get(position).equals(getString(R.string.tv_remote))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.tv_remote_description));
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);
                } else if (titles.get(position).equals(getString(R.string.stb_tv_remote))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.stb_tv_remote_description));
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);
                } else if (titles.get(position).equals(getString(R.string.group_compress))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.group_compress_description));
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);

                    label.setVisibility(View.VISIBLE);
                    // 0 is shown as the "auto" text. Any other value is shown as the no-compress
                    // text.
                    text = groupCompressState == 0 ? getString(R.string.auto) : getString(R.string.group_none_compress);
                } else if (titles.get(position).equals(getString(R.string.rear_box))) {
                    titleView.setSelected(true);

                    label.setVisibility(View.VISIBLE);
                    text = rearSpeakerSurround ? getString(R.string.rear_box_surround) : getString(R.string.rear_box_origin);
                } else if (titles.get(position).equals(getString(R.string.rear_box_level))) {
                    label.setVisibility(View.VISIBLE);
                    int convertStepForDisplay = 0;
                    // Without a reported max and offset, the raw level is shown unchanged.
                    if (rearSpeakerMax != 0 && rearSpeakerOffset != 0) {
                        convertStepForDisplay = -rearSpeakerOffset;
                    }
                    text = String.valueOf(rearSpeakerLevel - convertStepForDisplay);
                } else if (titles.get(position).equals(getString(R.string.battery))) {
                    label.setVisibility(View.VISIBLE);
                    text = String.valueOf(batteryUsage) + "%";
                } else if (titles.get(position).equals(getString(R.string.ip_information))) {
                    // The socket host address is a fallback shown only when the device reported no
                    // IP. Otherwise the subtitle stays hidden and a tap opens the IP dialog
                    // instead.
                    if (TextUtils.isEmpty(ipv4Address) && TextUtils.isEmpty(ipv6Address)) {
                        subtitleView.setVisibility(View.VISIBLE);
                        String address = speakerInfo.address.getAddress().getHostAddress();
                        subtitleView.setText(address);
                    }
                } else if (titles.get(position).equals(getString(R.string.share_usage_date))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.google_cast_share_data_description));

                } else if (titles.get(position).equals(getString(R.string.bt_party))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.bt_party_description));
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);

                    label.setVisibility(View.VISIBLE);
                    text = btPartyMode ? getString(R.string.bt_party_mode) : getString(R.string.bt_private_mode);
                } else if (titles.get(position).equals(getString(R.string.bt_stand_by_mode))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.bt_stand_by_mode_description));
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);
                } else if (titles.get(position).equals(getString(R.string.bt_connect_limit))) {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(getString(R.string.bt_connect_limit_description));
                    titleView.setSelected(true);
                    subtitleView.setSelected(true);
                } else if (titles.get(position).equals(getString(R.string.google_cast_learn_about))) {
                    // Adds the open-browser hint to what accessibility services read, since this
                    // row opens a web page. Every other row had its description cleared above.
                    titleView.setContentDescription(titleView.getText().toString() + ", " + getString(R.string.label_open_browser));
                }
                // Only rows that computed a value replace the label text. Other rows may keep
                // stale text, but their label is hidden.
                if (text != null) {
                    label.setText(text);
                }
                return view;
            }
        };
    }

    @Override
    public void setDescription(int resId) {
        // Always uses the speaker description, whatever resId is passed. onCreateView passes -1.
        super.setDescription(R.string.speaker_description);
    }

    /**
     * Receives the results of the dialogs that onItemClick targeted at this fragment, told apart
     * by request code. The data intent is read without a null check in every branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == MultiroomDialogFragment.SPEAKER_INFO_MODIFY_DIALOG_REQUEST_CODE) {
            speakerName = data.getStringExtra("selected_name");
            // The reply handled in socketListener commits the new name. Until then,
            // speakerInfo.name keeps the old one.
            AsyncSocketManager.getInstance().send(speakerInfo.address, new SpeakerInfoModifyRequest(speakerName));

        } else if (requestCode == MultiroomDialogFragment.INITIALIZE_DIALOG_REQUEST_CODE) {
            boolean result = data.getBooleanExtra("initialize_dialog_request", false);
            if (result) {
                // The reset is sent only when the dialog returns true in
                // "initialize_dialog_request". A missing extra counts as false.
                AsyncSocketManager.getInstance().send(speakerInfo.address, new InitializeRequest());
            }

        } else if (requestCode == MultiroomDialogFragment.PROGRESS_SETTING_DIALOG_REQUEST_CODE) {
            // AV sync and woofer dialogs share one request code and are told apart by the "menu"
            // title string. Only the local field changes and the list is redrawn; no request is
            // sent from here.
            String menu = data.getStringExtra("menu");
            if (null == menu)
                return;
            if (menu.equals(getString(R.string.woofer_level))) {
                wooferLevel = data.getIntExtra("progress_setting_dialog_request", 0);
            } else if (menu.equals(getString(R.string.av_sync))) {
                avSyncValue = data.getIntExtra("progress_setting_dialog_request", 0);
            }

            adapter.notifyDataSetChanged();
        } else if (requestCode == MultiroomDialogFragment.BT_PARTY_MODE_SETTING_DIALOG_REQUEST_CODE) {
            boolean btPartyModeResult = data.getBooleanExtra("mode", false);
            // The request is sent only when the mode really changed. The local field is set at
            // once, without waiting for the device to confirm.
            if (btPartyModeResult != btPartyMode) {
                AsyncSocketManager.getInstance().send(speakerInfo.address, new BTPartyModeRequest(btPartyModeResult));
                btPartyMode = btPartyModeResult;
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == MultiroomDialogFragment.REAR_SPEAKER_LEVEL_SETTING_DIALOG_REQUEST_CODE) {
            // The "menu" extra is only checked for presence here. The level itself comes from its
            // own extra and defaults to 0.
            String menu = data.getStringExtra("menu");
            if (null == menu)
                return;
            rearSpeakerLevel = data.getIntExtra("rear_speaker_level_setting_dialog_request", 0);

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        speakerInfo = getArguments().getParcelable("speaker_info");
        modelName = speakerInfo.modelName;
        nameIndex = speakerInfo.iconRes;

        if (speakerInfo.modelType == 2) {
            loadTitles(speakerInfo.busy ? R.array.speaker_setting_for_soundbar_google_cast_list_array : R.array.speaker_setting_for_soundbar_list_array);
        }
        else {
            loadTitles(speakerInfo.busy ? R.array.speaker_setting_google_cast_list_array : R.array.speaker_setting_list_array);
        }

        // A ListIterator is used so rows can be removed during iteration. Calling titles.remove
        // inside a for-each loop would throw ConcurrentModificationException.
        ListIterator<String> iter = titles.listIterator();

        while (iter.hasNext()) {
            String title = iter.next();
            // Model type 0 loses the LED row. Model type 2 loses night mode only for LAS650M.
            if (speakerInfo.modelType == 0) {
                if (title.equals(getString(R.string.led_indicator)))
                    iter.remove();
            } else if (speakerInfo.modelType == 2) {
                if (ProductModel.LAS650M.name().equalsIgnoreCase(speakerInfo.modelName) && title.equals(getString(R.string.night_mode)))
                    iter.remove();
            }

            // Every model type except 5 loses the battery and sound-effect rows. remove may be
            // called only once per next(), and these checks test different titles, so at most one
            // of them fires per row as long as those strings differ.
            if ((speakerInfo.modelType != 5)) {
                if (title.equals(getString(R.string.battery))) {
                    iter.remove();
                }
            }

            if ((speakerInfo.modelType != 5)) {
                if (title.equals(getString(R.string.sound_effect_for_setting))) {
                    iter.remove();
                }
            }


        }
        // Seeds the LED switch from the speaker info until SettingInfoResponse or LedSetResponse
        // replaces it.
        ledIndicatorOn = speakerInfo.ledEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list, footer and description views are assigned before createAdapter, setDescription
        // and onFooterReady use them.
        rootView = inflater.inflate(R.layout.fragment_setting_list, container, false);
        View footer = inflater.inflate(R.layout.footer_setting_description, container, false);
        // A view added to a ListView as a header or footer needs AbsListView.LayoutParams. Other
        // LayoutParams types make the list throw ClassCastException during layout.
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = (ListView) rootView.findViewById(android.R.id.list);
        footerLayout = (FrameLayout) footer.findViewById(R.id.layout_footer);
        footerDescription = (TextView) footer.findViewById(R.id.footer_description);

        createAdapter(rootView);
        setDescription(-1);

        onFooterReady(footer);

        listView.setOnItemClickListener(this);
        onListViewReady(rootView);

        setActionBarTitle(getTitle());

        // Lets the ListView dispatch nested scroll events to a scrolling parent, such as a
        // collapsing app bar.
        ViewCompat.setNestedScrollingEnabled(listView, true);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (titles.get(position).equals(getString(R.string.rename))) {
            SpeakerNameDialog dialog = SpeakerNameDialog.newInstance(speakerInfo.name);
            dialog.setTargetFragment(this, MultiroomDialogFragment.SPEAKER_INFO_MODIFY_DIALOG_REQUEST_CODE);
            dialog.show(getActivity().getSupportFragmentManager(), "custom_speaker_dialog");
        } else if (titles.get(position).equals(getString(R.string.initialization))) {
            InitializeDialog dialog = InitializeDialog.newInstance();
            dialog.setTargetFragment(this, MultiroomDialogFragment.INITIALIZE_DIALOG_REQUEST_CODE);
            dialog.show(getActivity().getSupportFragmentManager(), "initialization_dialog");

        } else if (titles.get(position).equals(getString(R.string.system_version))) {
            // The version dialog has no target fragment, so it returns no result.
            SystemVersionDialog.newInstance(speakerInfo.address).show(getActivity().getSupportFragmentManager(), "speaker_version_dialog");

        } else if (titles.get(position).equals(getString(R.string.av_sync))) {

            SoundbarLevelDialog dialog = SoundbarLevelDialog.newInstance(R.string.av_sync, avSyncValue, speakerInfo.address, modelName);
            dialog.setTargetFragment(this, MultiroomDialogFragment.PROGRESS_SETTING_DIALOG_REQUEST_CODE);
            dialog.show(getActivity().getSupportFragmentManager(), "progress_setting_dialog");

        } else if (titles.get(position).equals(getString(R.string.woofer_level))) {
            // The woofer dialog gets the max and offset so it can apply the same display shift as
            // getView.
            SoundbarLevelDialog dialog = SoundbarLevelDialog.newWooferInstance(R.string.woofer_level, wooferLevel, speakerInfo.address, modelName, wooferMax, wooferOffset);
            dialog.setTargetFragment(this, MultiroomDialogFragment.PROGRESS_SETTING_DIALOG_REQUEST_CODE);
            dialog.show(getActivity().getSupportFragmentManager(), "progress_setting_dialog");
        } else if (titles.get(position).equals(getString(R.string.connect_to_tv))) {
            // connect to tv
            Intent intent = new Intent(mActivityReference.get(), SoundBarActivity.class);
            // The "from_setting" extra is passed to SoundBarActivity with the value true.
            intent.putExtra("from_setting", true);
            startActivity(intent);

        } else if (titles.get(position).equals(getString(R.string.google_cast_learn_about))) {
            DeviceUtils.openUrlResource(getContext(), R.string.google_cast_learn_privacy_policy_address);
        } else if (titles.get(position).equals(getString(R.string.bt_party))) {
            BluetoothPartyDialog dialog = BluetoothPartyDialog.newInstance(btPartyMode, speakerInfo.address);
            dialog.setTargetFragment(this, MultiroomDialogFragment.BT_PARTY_MODE_SETTING_DIALOG_REQUEST_CODE);
            dialog.show(getActivity().getSupportFragmentManager(), "bt_party_mode_setting_dialog");
        } else if (titles.get(position).equals(getString(R.string.group_compress))) {
            // commitAllowingStateLoss lets the replace go through even after the Activity saved
            // its state. The transaction may then be lost if that state is restored.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, GroupCompressFragment.newInstance(groupCompressState, speakerInfo.address))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else if (titles.get(position).equals(getString(R.string.rear_box))) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, RearSpeakerFragment.newInstance(rearSpeakerSurround, speakerInfo.address))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();

        } else if (titles.get(position).equals(getString(R.string.rear_box_level))) {
            RearSpeakerLevelDialog dialog = RearSpeakerLevelDialog.newInstance(R.string.rear_box_level, rearSpeakerLevel, speakerInfo.address, modelName, rearSpeakerMax, rearSpeakerOffset);
            dialog.setTargetFragment(this, MultiroomDialogFragment.REAR_SPEAKER_LEVEL_SETTING_DIALOG_REQUEST_CODE);
            dialog.show(getActivity().getSupportFragmentManager(), "rear_speaker_level_setting_dialog");
        } else if (titles.get(position).equals(getString(R.string.ip_information))) {
            // The dialog opens only when at least one address is known. Its request code has no
            // branch in onActivityResult, so any result it returns is ignored.
            if (!TextUtils.isEmpty(ipv4Address) || !TextUtils.isEmpty(ipv6Address)) {
                IpInformationDialog dialog = IpInformationDialog.newInstance(ipv4Address, ipv6Address);
                dialog.setTargetFragment(this, MultiroomDialogFragment.IP_INFORMATION_DIALOG_REQUEST_CODE);
                dialog.show(getActivity().getSupportFragmentManager(), "ip_information_dialog");
            }
        } else {
            if (titles.get(position).equals(getString(R.string.led_indicator))) {
                // Each toggle flips its local field first and sends the new value. A later reply
                // from the device overwrites the field with the device's own value.
                ledIndicatorOn = !ledIndicatorOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new LedSetRequest(ledIndicatorOn));

            } else if (titles.get(position).equals(getString(R.string.drc))) {
                drcOn = !drcOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new DRCSetRequest(drcOn));

            } else if (titles.get(position).equals(getString(R.string.auto_volume))) {
                autoVolumeOn = !autoVolumeOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new AutoVolumeSetRequest(autoVolumeOn));

            } else if (titles.get(position).equals(getString(R.string.auto_display))) {
                autoDisplayOn = !autoDisplayOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new AutoDisplaySetRequest(autoDisplayOn));

            } else if (titles.get(position).equals(getString(R.string.auto_power))) {
                autoPowerOn = !autoPowerOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new AutoPowerSetRequest(autoPowerOn));

            } else if (titles.get(position).equals(getString(R.string.night_mode))) {
                nightModeOn = !nightModeOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new NightModeSetRequest(nightModeOn));

            } else if (titles.get(position).equals(getString(R.string.sound_effect_for_setting))) {
                soundEffectOn = !soundEffectOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new SoundEffectSetRequest(soundEffectOn));

            } else if (titles.get(position).equals(getString(R.string.share_usage_date))) {
                shareUsage = !shareUsage;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new SetUsageShareRequest(shareUsage));
            } else if (titles.get(position).equals(getString(R.string.tv_remote)) || titles.get(position).equals(getString(R.string.stb_tv_remote))) {
                tvRemoteOn = !tvRemoteOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new TVRemoteSetRequest(tvRemoteOn));
            } else if (titles.get(position).equals(getString(R.string.bt_stand_by_mode))) {
                btStandByOn = !btStandByOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new BTStandBySetRequest(btStandByOn));
            } else if (titles.get(position).equals(getString(R.string.bt_connect_limit))) {
                btLimitOn = !btLimitOn;
                AsyncSocketManager.getInstance().send(speakerInfo.address, new BTLimitSetRequest(btLimitOn));
            } else
                return;

            // Reached only by the toggle branches. The unmatched case returns above without a
            // redraw.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        // The listener is registered before any request is sent, so no reply can arrive unheard.
        // Setting info is requested on every start, so the rows may be rebuilt each time the
        // fragment becomes visible again.
        super.onStart();

        registerSocketMessagesListener(messageTypes, socketListener);
        AsyncSocketManager socketManager = AsyncSocketManager.getInstance();
        // The cast usage-share state is requested only for busy speakers whose model type is not
        // 0.
        if (speakerInfo.busy && speakerInfo.modelType != 0) {
            socketManager.send(speakerInfo.address, new GoogleCastUsageShareRequest());
        }
        socketManager.send(speakerInfo.address, new SettingInfoRequest());
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop with the same array and callback, so no replies are
        // handled while the fragment is stopped.
        unregisterSocketMessagesListener(messageTypes, socketListener);
        super.onStop();
    }
}
