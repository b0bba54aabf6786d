/*
 * Maps each named message type of a speaker-routing protocol to the request class and the response
 * class that carry it, as a fixed enum table. Each constant passes its two Class objects to the
 * single constructor, which stores them in two fields. Either slot can be null where a constant
 * has no class for that direction. The string form of each constant is its exact identifier,
 * because toString returns name(). The table holds no other state and needs no call order; the
 * only shared data are the two fields of each constant, which every holder of that constant sees.
 */
package com.lge.media.musicflow.route;

import com.lge.media.musicflow.route.model.AVSyncSetRequest;
import com.lge.media.musicflow.route.model.AVSyncSetResponse;
import com.lge.media.musicflow.route.model.AddMeshClientRequest;
import com.lge.media.musicflow.route.model.AddPlaylistRequest;
import com.lge.media.musicflow.route.model.AddPlaylistResponse;
import com.lge.media.musicflow.route.model.AlarmListRequest;
import com.lge.media.musicflow.route.model.AlarmListResponse;
import com.lge.media.musicflow.route.model.AlarmSetRequest;
import com.lge.media.musicflow.route.model.AlarmSetResponse;
import com.lge.media.musicflow.route.model.AlarmStateRequest;
import com.lge.media.musicflow.route.model.AlarmStateResponse;
import com.lge.media.musicflow.route.model.AutoDisplaySetRequest;
import com.lge.media.musicflow.route.model.AutoDisplaySetResponse;
import com.lge.media.musicflow.route.model.AutoPowerSetRequest;
import com.lge.media.musicflow.route.model.AutoPowerSetResponse;
import com.lge.media.musicflow.route.model.AutoVolumeSetRequest;
import com.lge.media.musicflow.route.model.AutoVolumeSetResponse;
import com.lge.media.musicflow.route.model.BTLimitSetRequest;
import com.lge.media.musicflow.route.model.BTLimitSetStateResponse;
import com.lge.media.musicflow.route.model.BTPartyModeRequest;
import com.lge.media.musicflow.route.model.BTPartyModeSetResponse;
import com.lge.media.musicflow.route.model.BTStandBySetRequest;
import com.lge.media.musicflow.route.model.BTStandByStateResponse;
import com.lge.media.musicflow.route.model.BluetoothConnectionRequest;
import com.lge.media.musicflow.route.model.BluetoothConnectionResponse;
import com.lge.media.musicflow.route.model.BluetoothDisconnectRequest;
import com.lge.media.musicflow.route.model.BluetoothInfoRequest;
import com.lge.media.musicflow.route.model.BluetoothInfoResponse;
import com.lge.media.musicflow.route.model.BluetoothPairingResponse;
import com.lge.media.musicflow.route.model.C4AGroupCancelResponse;
import com.lge.media.musicflow.route.model.ChangePlaylistIdxRequest;
import com.lge.media.musicflow.route.model.ChannelChangeStatusResponse;
import com.lge.media.musicflow.route.model.ChannelInfoRequest;
import com.lge.media.musicflow.route.model.ChannelInfoResponse;
import com.lge.media.musicflow.route.model.ChannelSetRequest;
import com.lge.media.musicflow.route.model.ChannelSetResponse;
import com.lge.media.musicflow.route.model.ContentsProviderAddPlayListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderAddPlayListResponse;
import com.lge.media.musicflow.route.model.ContentsProviderInfoRequest;
import com.lge.media.musicflow.route.model.ContentsProviderInfoResponse;
import com.lge.media.musicflow.route.model.ContentsProviderListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderListResponse;
import com.lge.media.musicflow.route.model.ContentsProviderPlayListResponse;
import com.lge.media.musicflow.route.model.ContentsProviderPlayRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.DRCSetRequest;
import com.lge.media.musicflow.route.model.DRCSetResponse;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.DeletePlaylistRequest;
import com.lge.media.musicflow.route.model.EqualizerInfoRequest;
import com.lge.media.musicflow.route.model.EqualizerInfoResponse;
import com.lge.media.musicflow.route.model.EqualizerSetRequest;
import com.lge.media.musicflow.route.model.FunctionInfoRequest;
import com.lge.media.musicflow.route.model.FunctionInfoResponse;
import com.lge.media.musicflow.route.model.FunctionSetRequest;
import com.lge.media.musicflow.route.model.GoogleCastInitialRequest;
import com.lge.media.musicflow.route.model.GoogleCastTosRequest;
import com.lge.media.musicflow.route.model.GoogleCastTosResponse;
import com.lge.media.musicflow.route.model.GoogleCastUsageShareRequest;
import com.lge.media.musicflow.route.model.GoogleCastUsageShareResponse;
import com.lge.media.musicflow.route.model.GroupCompressSet;
import com.lge.media.musicflow.route.model.GroupCompressStateResponse;
import com.lge.media.musicflow.route.model.GroupDestroyRequest;
import com.lge.media.musicflow.route.model.GroupSetRequest;
import com.lge.media.musicflow.route.model.IHRLogonRequest;
import com.lge.media.musicflow.route.model.InitializeRequest;
import com.lge.media.musicflow.route.model.InitializeResponse;
import com.lge.media.musicflow.route.model.LedSetRequest;
import com.lge.media.musicflow.route.model.LedSetResponse;
import com.lge.media.musicflow.route.model.LocalPlayUrlRequest;
import com.lge.media.musicflow.route.model.LocalTimeSearchRequest;
import com.lge.media.musicflow.route.model.LocalTimeSearchResponse;
import com.lge.media.musicflow.route.model.MultiroomRequest;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.MusicIndexUpdateInfoRequest;
import com.lge.media.musicflow.route.model.MusicIndexUpdateInfoResponse;
import com.lge.media.musicflow.route.model.MusicIndexUpdateRequest;
import com.lge.media.musicflow.route.model.MuteChangeResponse;
import com.lge.media.musicflow.route.model.MuteSetRequest;
import com.lge.media.musicflow.route.model.NetworkInfoRequest;
import com.lge.media.musicflow.route.model.NetworkInfoResponse;
import com.lge.media.musicflow.route.model.NetworkStatusResponse;
import com.lge.media.musicflow.route.model.NewVersionSearchRequest;
import com.lge.media.musicflow.route.model.NewVersionSearchResponse;
import com.lge.media.musicflow.route.model.NightModeSetRequest;
import com.lge.media.musicflow.route.model.NightModeSetResponse;
import com.lge.media.musicflow.route.model.PlayCmdRequest;
import com.lge.media.musicflow.route.model.PlayInfoRequest;
import com.lge.media.musicflow.route.model.PlayInfoResponse;
import com.lge.media.musicflow.route.model.PlayTimeRequest;
import com.lge.media.musicflow.route.model.PlayTimeResponse;
import com.lge.media.musicflow.route.model.PlayTimeSetRequest;
import com.lge.media.musicflow.route.model.PlaylistChangeResponse;
import com.lge.media.musicflow.route.model.PlaylistTransRequest;
import com.lge.media.musicflow.route.model.PlaylistTransResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.ProductInfoUpdateResponse;
import com.lge.media.musicflow.route.model.RearSpeakerLevelSetRequest;
import com.lge.media.musicflow.route.model.RearSpeakerLevelSetResponse;
import com.lge.media.musicflow.route.model.RearSpeakerSetRequest;
import com.lge.media.musicflow.route.model.RearSpeakerSetResponse;
import com.lge.media.musicflow.route.model.ReturnLGGroupRequest;
import com.lge.media.musicflow.route.model.RhapsodyEventResponse;
import com.lge.media.musicflow.route.model.RhapsodyLogonRequest;
import com.lge.media.musicflow.route.model.SetAlarmPlaylistRequest;
import com.lge.media.musicflow.route.model.SetAlarmPlaylistResponse;
import com.lge.media.musicflow.route.model.SetUsageShareRequest;
import com.lge.media.musicflow.route.model.SettingInfoRequest;
import com.lge.media.musicflow.route.model.SettingInfoResponse;
import com.lge.media.musicflow.route.model.ShareHomeInfoRequest;
import com.lge.media.musicflow.route.model.ShareHomeSsidRequest;
import com.lge.media.musicflow.route.model.ShareNetworkWiredRequest;
import com.lge.media.musicflow.route.model.ShareNetworkWirelessRequest;
import com.lge.media.musicflow.route.model.SleepInfoRequest;
import com.lge.media.musicflow.route.model.SleepInfoResponse;
import com.lge.media.musicflow.route.model.SleepSetRequest;
import com.lge.media.musicflow.route.model.SoundEffectSetRequest;
import com.lge.media.musicflow.route.model.SoundEffectSetResponse;
import com.lge.media.musicflow.route.model.SpeakerAddResponse;
import com.lge.media.musicflow.route.model.SpeakerAddSetRequest;
import com.lge.media.musicflow.route.model.SpeakerAliveRequest;
import com.lge.media.musicflow.route.model.SpeakerChannelChangeResponse;
import com.lge.media.musicflow.route.model.SpeakerChannelSetRequest;
import com.lge.media.musicflow.route.model.SpeakerInfoModifyRequest;
import com.lge.media.musicflow.route.model.SpeakerInfoModifyResponse;
import com.lge.media.musicflow.route.model.SpeakerNameChangeResponse;
import com.lge.media.musicflow.route.model.SpeakerTimeZoneRequest;
import com.lge.media.musicflow.route.model.SurroundDestroyRequest;
import com.lge.media.musicflow.route.model.SurroundSetRequest;
import com.lge.media.musicflow.route.model.SystemVersionRequest;
import com.lge.media.musicflow.route.model.SystemVersionResponse;
import com.lge.media.musicflow.route.model.TVRemoteSetRequest;
import com.lge.media.musicflow.route.model.TVRemoteSetResponse;
import com.lge.media.musicflow.route.model.TestToneRequest;
import com.lge.media.musicflow.route.model.TestToneResponse;
import com.lge.media.musicflow.route.model.UpdateCompleteResponse;
import com.lge.media.musicflow.route.model.UpdateDownResultResponse;
import com.lge.media.musicflow.route.model.UpdatePercentageResponse;
import com.lge.media.musicflow.route.model.UpdateResultResponse;
import com.lge.media.musicflow.route.model.UpdateStartRebootRequest;
import com.lge.media.musicflow.route.model.UpdateStartRebootResponse;
import com.lge.media.musicflow.route.model.UpdateStartRequest;
import com.lge.media.musicflow.route.model.UpdateStartResponse;
import com.lge.media.musicflow.route.model.UpdateStartWriteRequest;
import com.lge.media.musicflow.route.model.UpdateStartWriteResponse;
import com.lge.media.musicflow.route.model.UsageShareSetResponse;
import com.lge.media.musicflow.route.model.VirtualMediaServerScanResponse;
import com.lge.media.musicflow.route.model.VolumeChangeResponse;
import com.lge.media.musicflow.route.model.VolumeDownRequest;
import com.lge.media.musicflow.route.model.VolumeSetRequest;
import com.lge.media.musicflow.route.model.VolumeUpRequest;
import com.lge.media.musicflow.route.model.WooferLevelSetRequest;
import com.lge.media.musicflow.route.model.WooferLevelSetResponse;

/**
 * Declaration order fixes ordinal() and the order of values(), so inserting or moving a constant
 * shifts the ordinal of every constant after it. For example, PRODUCT_INFO is declared first and
 * has ordinal 0, and SHARE_HOME_INFO has ordinal 1.
 */
public enum RouteMessageType {
    /**
     * The constructor's bounded Class parameters check at compile time that the first argument
     * extends MultiroomRequest and the second extends MultiroomResponse, so a wrong model class
     * here does not compile.
     */
    PRODUCT_INFO(ProductInfoRequest.class, ProductInfoResponse.class),
    /**
     * DefaultResponse is the response class for every constant whose reply has no dedicated model
     * here. Many constants share this one class object, so it alone does not tell which message a
     * reply belongs to.
     */
    SHARE_HOME_INFO(ShareHomeInfoRequest.class, DefaultResponse.class),
    SHARE_HOME_SSID(ShareHomeSsidRequest.class, DefaultResponse.class),
    SPK_ADD_SET(SpeakerAddSetRequest.class, DefaultResponse.class),
    SPK_INFO_MODIFY(SpeakerInfoModifyRequest.class, SpeakerInfoModifyResponse.class),
    /**
     * Constants ending in _REQ mostly pair an XRequest with a matching XResponse, while many _SET
     * and command constants below use DefaultResponse instead.
     */
    PLAYLIST_TRANS_REQ(PlaylistTransRequest.class, PlaylistTransResponse.class),
    BLUETOOTH_INFO_REQ(BluetoothInfoRequest.class, BluetoothInfoResponse.class),
    SDP_CPLIST_REQ(ContentsProviderListRequest.class, ContentsProviderListResponse.class),
    FUNC_INFO_REQ(FunctionInfoRequest.class, FunctionInfoResponse.class),
    ALARM_LIST_REQ(AlarmListRequest.class, AlarmListResponse.class),
    EQ_INFO_REQ(EqualizerInfoRequest.class, EqualizerInfoResponse.class),
    CHANNEL_INFO_REQ(ChannelInfoRequest.class, ChannelInfoResponse.class),
    SLEEP_INFO_REQ(SleepInfoRequest.class, SleepInfoResponse.class),
    SYSTEM_VER_REQ(SystemVersionRequest.class, SystemVersionResponse.class),
    CP_INFO_REQ(ContentsProviderInfoRequest.class, ContentsProviderInfoResponse.class),
    MUSIC_INDEX_UPDATE_INFO_REQ(MusicIndexUpdateInfoRequest.class, MusicIndexUpdateInfoResponse.class),
    SETTING_INFO_REQ(SettingInfoRequest.class, SettingInfoResponse.class),
    /**
     * ALARM_STATE_REQ sends an AlarmStateRequest but maps to DefaultResponse, while
     * AlarmStateResponse is attached to ALARM_STATE_NOTI further down, so the reply and the state
     * notification are separate constants.
     */
    ALARM_STATE_REQ(AlarmStateRequest.class, DefaultResponse.class),
    /**
     * The usage-share messages use three different pairings: GoogleCast request and response
     * classes here, SetUsageShareRequest with DefaultResponse for USAGE_SHARE_SET, and
     * UsageShareSetResponse alone for USAGE_SHARE_SET_NOTI.
     */
    USAGE_SHARE_GET(GoogleCastUsageShareRequest.class, GoogleCastUsageShareResponse.class),
    LOCAL_PLAY_URL(LocalPlayUrlRequest.class, DefaultResponse.class),
    CP_PLAY_URL(ContentsProviderPlayRequest.class, ContentsProviderPlayResponse.class),
    PLAY_CMD(PlayCmdRequest.class, DefaultResponse.class),
    LOCAL_TIME_SEARCH(LocalTimeSearchRequest.class, LocalTimeSearchResponse.class),
    VOLUME_SETTING(VolumeSetRequest.class, DefaultResponse.class),
    MUTE_SET(MuteSetRequest.class, DefaultResponse.class),
    EQ_SETTING(EqualizerSetRequest.class, DefaultResponse.class),
    SPK_CH_SET(SpeakerChannelSetRequest.class, DefaultResponse.class),
    GROUP_SET(GroupSetRequest.class, DefaultResponse.class),
    GROUP_DESTROY(GroupDestroyRequest.class, DefaultResponse.class),
    SURROUND_SET(SurroundSetRequest.class, DefaultResponse.class),
    SURROUND_DESTROY(SurroundDestroyRequest.class, DefaultResponse.class),
    ALARM_SET(AlarmSetRequest.class, AlarmSetResponse.class),
    SLEEP_SET(SleepSetRequest.class, DefaultResponse.class),
    FUNCTION_SET(FunctionSetRequest.class, DefaultResponse.class),
    /**
     * FACTORY_SET is paired with the InitializeRequest and InitializeResponse classes; the
     * constant name and the class names differ, so a search by one will not find the other.
     */
    FACTORY_SET(InitializeRequest.class, InitializeResponse.class),
    /**
     * The three UPDATE_START constants each carry their own request and response class, one pair
     * per step. In contrast, UPDATE_PROGRESS, UPDATE_RESULT, UPDATE_DOWN_RESULT and
     * UPDATE_COMPLETE below use only the base MultiroomRequest as their request type.
     */
    UPDATE_START(UpdateStartRequest.class, UpdateStartResponse.class),
    UPDATE_START_WRITE(UpdateStartWriteRequest.class, UpdateStartWriteResponse.class),
    UPDATE_START_REBOOT(UpdateStartRebootRequest.class, UpdateStartRebootResponse.class),
    NEW_VER_SEARCH(NewVersionSearchRequest.class, NewVersionSearchResponse.class),
    TEST_TONE(TestToneRequest.class, TestToneResponse.class),
    LED_SET(LedSetRequest.class, LedSetResponse.class),
    /**
     * A null response class, as for SHARE_NW_WIRELESS and SHARE_NW_WIRED, means no response model
     * is registered for this constant. Code that reads responseType must check for null before
     * using it, for example before calling a method on the Class object.
     */
    SHARE_NW_WIRELESS(ShareNetworkWirelessRequest.class, null),
    SHARE_NW_WIRED(ShareNetworkWiredRequest.class, null),
    BLUETOOTH_CONNECTION(BluetoothConnectionRequest.class, BluetoothConnectionResponse.class),
    /**
     * BLUETOOTH_DISCONNECTION has no response class, while BLUETOOTH_CONNECTION above has
     * BluetoothConnectionResponse, so these two constants for the same feature differ in what can
     * be looked up.
     */
    BLUETOOTH_DISCONNECTION(BluetoothDisconnectRequest.class, null),
    CHANNEL_SET(ChannelSetRequest.class, ChannelSetResponse.class),
    PLAY_TIME_SET(PlayTimeSetRequest.class, DefaultResponse.class),
    ADD_PLAYLIST(AddPlaylistRequest.class, AddPlaylistResponse.class),
    DELETE_PLAYLIST(DeletePlaylistRequest.class, DefaultResponse.class),
    CHANGE_PLAYLIST_IDX(ChangePlaylistIdxRequest.class, DefaultResponse.class),
    /**
     * ADD_VMS_PLAYLIST has null in both slots, so neither of its fields can be dereferenced. It
     * still has a name and an ordinal like every other constant.
     */
    ADD_VMS_PLAYLIST(null, null),
    CP_ADD_PLAYLIST(ContentsProviderAddPlayListRequest.class, ContentsProviderAddPlayListResponse.class),
    MUSIC_INDEX_UPDATE(MusicIndexUpdateRequest.class, DefaultResponse.class),
    SET_ALARM_PLAYLIST(SetAlarmPlaylistRequest.class, SetAlarmPlaylistResponse.class),
    VOLUME_UP(VolumeUpRequest.class, DefaultResponse.class),
    VOLUME_DOWN(VolumeDownRequest.class, DefaultResponse.class),
    SPK_ALIVE(SpeakerAliveRequest.class, DefaultResponse.class),
    DRC_SET(DRCSetRequest.class, DRCSetResponse.class),
    AUTO_VOL_SET(AutoVolumeSetRequest.class, AutoVolumeSetResponse.class),
    AV_SYNC_SET(AVSyncSetRequest.class, AVSyncSetResponse.class),
    WOOFER_LEVEL_SET(WooferLevelSetRequest.class, WooferLevelSetResponse.class),
    AUTO_DISPLAY_SET(AutoDisplaySetRequest.class, AutoDisplaySetResponse.class),
    AUTO_POWER_SET(AutoPowerSetRequest.class, AutoPowerSetResponse.class),
    NIGHT_MODE_SET(NightModeSetRequest.class, NightModeSetResponse.class),
    SND_EFFECT_SET(SoundEffectSetRequest.class, SoundEffectSetResponse.class),
    TV_REMOTE_SET(TVRemoteSetRequest.class, TVRemoteSetResponse.class),
    BT_PARTYMODE_SET(BTPartyModeRequest.class, BTPartyModeSetResponse.class),
    /**
     * BT_STANDBY_SET replies with DefaultResponse, and BTStandByStateResponse is attached only to
     * BT_STANDBY_STATE_NOTI near the end. GROUP_COMPRESS_SET, USAGE_SHARE_SET and BT_LIMIT_SET
     * follow the same pattern with their _NOTI constants.
     */
    BT_STANDBY_SET(BTStandBySetRequest.class, DefaultResponse.class),
    GROUP_COMPRESS_SET(GroupCompressSet.class, DefaultResponse.class),
    USAGE_SHARE_SET(SetUsageShareRequest.class, DefaultResponse.class),
    BT_LIMIT_SET(BTLimitSetRequest.class, DefaultResponse.class),


    /**
     * REARBOX_LEVEL_SET and ON_SURROUND_SET use the RearSpeaker model classes. Their constant
     * names do not match the class names, so this table is the only place that links them.
     */
    REARBOX_LEVEL_SET(RearSpeakerLevelSetRequest.class, RearSpeakerLevelSetResponse.class),
    ON_SURROUND_SET(RearSpeakerSetRequest.class, RearSpeakerSetResponse.class),
    RETURN_LG_GRP_REQ(ReturnLGGroupRequest.class, DefaultResponse.class),

    /**
     * From here on, several constants use the base MultiroomRequest.class as their request type
     * rather than a subclass. The bound Class<? extends MultiroomRequest> accepts this because a
     * type counts as extending itself, but such a slot names no dedicated request model.
     */
    VOLUME_CHANGE(MultiroomRequest.class, VolumeChangeResponse.class),
    /**
     * A null request class with a non-null response class, as for PRODUCT_INFO_UPDATE, means only
     * the incoming model is registered for this message.
     */
    PRODUCT_INFO_UPDATE(null, ProductInfoUpdateResponse.class),
    UPDATE_PROGRESS(MultiroomRequest.class, UpdatePercentageResponse.class),
    UPDATE_RESULT(MultiroomRequest.class, UpdateResultResponse.class),
    SPK_NAME_CHANGE(null, SpeakerNameChangeResponse.class),
    /**
     * FUNC_INFO shares FunctionInfoResponse with FUNC_INFO_REQ, so a lookup from a response class
     * back to a constant is not one-to-one. EQ_NOTI_CHG and EQ_INFO_REQ share a class the same
     * way, and so do PLAY_INFO and PLAY_INFO_REQ.
     */
    FUNC_INFO(MultiroomRequest.class, FunctionInfoResponse.class),
    PLAY_TIME(PlayTimeRequest.class, PlayTimeResponse.class),
    /**
     * PLAY_INFO and PLAY_INFO_REQ differ only in the request slot: null here, and PlayInfoRequest
     * in the next constant.
     */
    PLAY_INFO(null, PlayInfoResponse.class),
    PLAY_INFO_REQ(PlayInfoRequest.class, PlayInfoResponse.class),
    PLAYLIST_CHANGE(null, PlaylistChangeResponse.class),
    BLUETOOTH_PAIRING_RESULT(MultiroomRequest.class, BluetoothPairingResponse.class),
    /**
     * ALARM_BEGIN has a request type but a null response, unlike the constants on either side of
     * it, which both have a response class. Its responseType therefore needs the same null check
     * as SHARE_NW_WIRELESS.
     */
    ALARM_BEGIN(MultiroomRequest.class, null),
    UPDATE_DOWN_RESULT(MultiroomRequest.class, UpdateDownResultResponse.class),
    CP_PLAYLIST_REQ(MultiroomRequest.class, ContentsProviderPlayListResponse.class),
    VMS_SCAN_RESULT(MultiroomRequest.class, VirtualMediaServerScanResponse.class),
    UPDATE_COMPLETE(MultiroomRequest.class, UpdateCompleteResponse.class),
    MUTE_CHANGE(MultiroomRequest.class, MuteChangeResponse.class),
    EQ_NOTI_CHG(MultiroomRequest.class, EqualizerInfoResponse.class),
    /**
     * MSG_PARSING_ERROR and POWER_OFF both map to MultiroomRequest and DefaultResponse, so only
     * the constant itself, not either class, tells them apart.
     */
    MSG_PARSING_ERROR(MultiroomRequest.class, DefaultResponse.class),
    POWER_OFF(MultiroomRequest.class, DefaultResponse.class),
    SPK_ADD_NOTI(MultiroomRequest.class, SpeakerAddResponse.class),
    /**
     * RHAPSODY_LOGON has only a request class and RHAPSODY_EVENT has only a response class, so the
     * two constants together cover both directions.
     */
    RHAPSODY_LOGON(RhapsodyLogonRequest.class, null),
    RHAPSODY_EVENT(null, RhapsodyEventResponse.class),
    IHR_LOGON(IHRLogonRequest.class, null),
    INITIALIZATION_SET(GoogleCastInitialRequest.class, DefaultResponse.class),
    C4A_TOS_GET(GoogleCastTosRequest.class, GoogleCastTosResponse.class),
    /**
     * TIMEZONE_SET, like ADD_CLIENT below, has a request class but no response class.
     */
    TIMEZONE_SET(SpeakerTimeZoneRequest.class, null),
    /**
     * Every _NOTI constant from here to the end has a null request and a response class, so each
     * of them registers only an incoming model and its requestType is null.
     */
    NET_STATUS_NOTI(null, NetworkStatusResponse.class),
    SPK_CH_NOTI(null, SpeakerChannelChangeResponse.class),
    C4A_GROUP_CANCEL_NOTI(null, C4AGroupCancelResponse.class),
    CH_CHANGE_STATUS(null, ChannelChangeStatusResponse.class),
    ALARM_STATE_NOTI(null, AlarmStateResponse.class),
    /**
     * NETWORK_INFO_REQ sits among the notification constants but, unlike them, pairs a request
     * class with a response class.
     */
    NETWORK_INFO_REQ(NetworkInfoRequest.class, NetworkInfoResponse.class),
    ADD_CLIENT(AddMeshClientRequest.class, null),
    BT_STANDBY_STATE_NOTI(null, BTStandByStateResponse.class),
    GROUP_COMPRESS_STATE_NOTI(null, GroupCompressStateResponse.class),
    USAGE_SHARE_SET_NOTI(null, UsageShareSetResponse.class),
    /**
     * The semicolon ends the constant list, so a new constant must go before it. Adding one just
     * before it, as the new last constant, leaves every existing ordinal unchanged.
     */
    BT_LIMIT_SET_NOTI(null, BTLimitSetStateResponse.class);


    /**
     * The request model class for this message, or null when none is registered. The field is
     * package-private and not final, so code in the same package reads it directly. Each constant
     * is a single shared instance, so every holder of a constant sees the same value.
     */
    Class<? extends MultiroomRequest> requestType;
    /**
     * The response model class for this message, or null. The same access and sharing rules as
     * requestType apply.
     */
    Class<? extends MultiroomResponse> responseType;

    /**
     * Enum constructors run once per constant, when the enum class is initialised. This one stores
     * both arguments exactly as given, with no null checks, so a null in either slot is kept.
     */
    RouteMessageType(Class<? extends MultiroomRequest> requestType, Class<? extends MultiroomResponse> responseType) {
        this.requestType = requestType;
        this.responseType = responseType;
    }

    /**
     * Returns the declared identifier; for example, SPK_ADD_SET.toString() gives "SPK_ADD_SET".
     * Renaming a constant therefore changes its string form, and valueOf on that string returns
     * the same constant.
     */
    @Override
    public String toString() {
        return name();
    }
}
