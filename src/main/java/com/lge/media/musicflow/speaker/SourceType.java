/*
 * Enumerates the speaker's input sources. Each constant carries a numeric id plus string and
 * drawable resource ids for its titles and icons, and the enum offers id lookups and category
 * tests over them. The constants hold public, mutable fields. fromIdAndSelect sets the selected
 * flag, and updateTitle or updateNewTitle rewrite title resources for the optical and HDMI
 * entries. These changes stay on the shared constant for every later caller in the process.
 * getTitleRes then reads selected to pick the active or inactive title.
 */
package com.lge.media.musicflow.speaker;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playback.PlaybackService2;

/**
 * SourceType;
 *
 * List of speaker source.
 */
public enum SourceType {
    /**
     * Ordinal equals id only from DLNA through USB (0 to 17). From BLURAY on, ids jump to 100 to
     * 103 and then 200 for ALARM, so mapping an id to a constant must go through fromId.
     */
    DLNA                (0, R.string.dlna, R.drawable.ic_album_art_default, R.string.dlna_new),
    BLUETOOTH           (1, R.string.bluetooth, R.string.bt_connect, R.string.bt_not_connect,
                            R.drawable.playback_function_bluetooth, false,
                            R.drawable.speaker_function_bluetooth, R.string.bluetooth_new),
    PORTABLE            (2, R.string.portable, R.string.portable_in, R.string.portable_not_in,
                            R.drawable.playback_function_portable, false,
                            R.drawable.speaker_function_portable, R.string.portable_new),
    AUX                 (3, R.string.aux, R.string.aux,
                            R.drawable.playback_function_portable, false,
                            R.drawable.speaker_function_portable, R.string.aux_new),
    OPTICAL1            (4, R.string.optical_1, R.string.optical_in, R.string.optical_not_in,
                            R.drawable.playback_function_optical, false,
                            R.drawable.speaker_function_optical, R.string.optical_new),
    CP                  (5, R.string.navigation_online_services,
                            R.drawable.ic_album_art_default, R.string.navigation_online_services),
    HDMI1               (6, R.string.hdmi_1, R.string.hdmi_in, R.string.hdmi_not_in,
                            R.drawable.playback_function_hdmi, false,
                            R.drawable.speaker_function_hdmi, R.string.hdmi_1_new),
    ARC                 (7, R.string.arc, R.string.arc,
                            R.drawable.playback_function_hdmi, false, R.drawable.speaker_function_hdmi,
                            R.string.arc_new),
    SPOTIFY             (8, R.string.spotify,
                            R.drawable.speaker_function_spotify, R.string.spotify),
    OPTICAL2            (9, R.string.optical_2, R.string.optical_in, R.string.optical_not_in,
                            R.drawable.playback_function_optical, false,
                            R.drawable.speaker_function_optical, R.string.optical_2_new),
    HDMI2               (10, R.string.hdmi_2, R.string.hdmi_in, R.string.hdmi_not_in,
                            R.drawable.playback_function_hdmi, false,
                            R.drawable.speaker_function_hdmi, R.string.hdmi_2_new),
    HDMI3               (11, R.string.hdmi_3, R.string.hdmi_in, R.string.hdmi_not_in,
                            R.drawable.playback_function_hdmi, false,
                            R.drawable.speaker_function_hdmi, R.string.hdmi_3_new),
    LGTV                (12, R.string.lg_tv, R.string.lg_tv, R.string.lg_tv_not_connected,
                            R.drawable.playback_function_lgtv, false,
                            R.drawable.playback_function_lgtv, R.string.lg_tv_new),
    MIC                 (13, R.string.mic, R.string.mic, R.drawable.playback_function_portable, false,
                            R.drawable.speaker_function_portable, R.string.mic_new),
    C4A                 (14, R.string.navigation_online_services,
                            R.drawable.speaker_function_googlecast, R.string.navigation_online_services),
    OPTICAL_HDMIARC     (15, R.string.optical_hdmi_arc, R.drawable.speaker_function_optical,
                            R.string.optical_hdmi_arc),
    LG_OPTICAL          (16, R.string.lg_optical, R.drawable.speaker_function_optical, R.string.lg_optical),
    USB                 (17, R.string.usb, R.string.usb, R.drawable.playback_function_usb, false,
                             R.drawable.speaker_function_usb, R.string.usb),
    BLURAY              (100, R.string.bluray_disc_player, R.string.bluray_disc_player,
                            R.drawable.playback_function_bluray_player, false,
                            R.drawable.speaker_function_bluray_player, R.string.bluray_disc_player),
    HOME_THEATER        (101, R.string.bluray_disc_home_theater_system,
                            R.string.bluray_disc_home_theater_system,
                            R.drawable.playback_function_home_theater, false,
                            R.drawable.speaker_function_home_theater,
                            R.string.bluray_disc_home_theater_system),
    SOUND_PLATE         (102, R.string.sound_plate, R.string.sound_plate,
                            R.drawable.playback_function_soundplate, false,
                            R.drawable.speaker_function_soundplate, R.string.sound_plate),
    SOUND_BAR           (103, R.string.sound_bar, R.string.sound_bar,
                            R.drawable.playback_function_soundbar, false,
                            R.drawable.speaker_function_soundbar, R.string.sound_bar),
    ALARM               (200, R.string.alarm, R.string.alarm,
                            R.drawable.playback_function_alarm, false,
                            R.drawable.speaker_function_alarm, R.string.alarm),
    ;

    /**
     * All fields are public and non-final. Any caller can change them, and every user of the
     * constant sees the change.
     */
    public int id;
    public int titleRes;
    public int activeTitleRes;
    public int inactiveTitleRes;
    public int iconRes;
    /**
     * Set by fromIdAndSelect. It picks between activeTitleRes and inactiveTitleRes in getTitleRes
     * and decides which branch the title rewrites take.
     */
    public boolean selected;
    public int speakerIconRes;
    public int newTitleRes;

    // The same title is used for both the active and the inactive state
    SourceType(int id, int titleRes, int stateTitleRes, int iconRes, boolean selected,
               int speakerIconRes, int newTitleRes) {
        this(id, titleRes, stateTitleRes, stateTitleRes, iconRes, selected, speakerIconRes, newTitleRes);
    }

    /**
     * In this form one title serves every state and selected starts false. The same drawable is
     * used as both the playback icon and the speaker icon.
     */
    SourceType(int id, int titleRes, int iconRes, int newTitleRes) {
        this(id, titleRes, titleRes, iconRes, false, iconRes, newTitleRes);
    }

    SourceType(int id, int titleRes, int activeTitleRes, int inactiveTitleRes, int iconRes, boolean selected,
               int speakerIconRes, int newTitleRes) {
        this.id = id;
        this.titleRes = titleRes;
        this.activeTitleRes = activeTitleRes;
        this.inactiveTitleRes = inactiveTitleRes;
        this.iconRes = iconRes;
        this.selected = selected;
        this.speakerIconRes = speakerIconRes;
        this.newTitleRes = newTitleRes;
    }

    /**
     * Scans every constant in turn. An unknown id falls back to DLNA rather than null: fromId(17)
     * is USB, but fromId(50) is DLNA.
     */
    public static SourceType fromId(int id) {
        SourceType[] types = SourceType.values();
        for (SourceType type : types) {
            if (type.id == id) {
                return type;
            }
        }

        return DLNA;
    }

    /**
     * Same lookup, but it writes selected on the shared constant before returning it. For an
     * unknown id nothing is written, and DLNA comes back with its flag unchanged.
     */
    public static SourceType fromIdAndSelect(int id, boolean selected) {
        SourceType[] types = SourceType.values();
        for (SourceType type : types) {
            if (type.id == id) {
                type.selected = selected;
                return type;
            }
        }

        return DLNA;
    }

    /**
     * Tests the same four types as isHomeAudio. A null argument throws NullPointerException from
     * the switch.
     */
    public static boolean isBluRayType(SourceType sourceType) {
        switch (sourceType) {
            case BLURAY:
            case HOME_THEATER:
            case SOUND_PLATE:
            case SOUND_BAR:
                return true;
        }
        return false;
    }

    /**
     * Example: selected BLUETOOTH gives bt_connect and unselected gives bt_not_connect. Sources
     * built with a single state title return the same resource either way.
     */
    public int getTitleRes() {
        if (selected) {
            return activeTitleRes;
        }

        return inactiveTitleRes;
    }

    /**
     * Only the optical and HDMI constants change; every other constant passes through the switch
     * untouched. When a constant is not selected only titleRes is reset, so activeTitleRes keeps
     * whatever an earlier selected call stored.
     */
    public void updateTitle(boolean isMultiroom) {
        switch (this) {
            case OPTICAL1:
            case OPTICAL2:
                // OPTICAL1 takes optical_1 in multiroom and optical_in otherwise, while OPTICAL2
                // takes optical_2 whatever isMultiroom is. Example: selected OPTICAL1 with
                // isMultiroom false leaves titleRes and activeTitleRes on optical_in, so
                // getTitleRes returns optical_in.
                if (selected) {
                    if (this == SourceType.OPTICAL1) {
                        if (isMultiroom) {
                            titleRes = R.string.optical_1;
                            activeTitleRes = R.string.optical_1;
                        } else {
                            titleRes = R.string.optical_in;
                            activeTitleRes = R.string.optical_in;
                        }
                    } else {
                        titleRes = R.string.optical_2;
                        activeTitleRes = R.string.optical_2;
                    }
                } else {
                    titleRes = R.string.optical_in;
                }
                break;
            case HDMI1:
            case HDMI2:
            case HDMI3:
                // The HDMI entries keep their numbered titles only in multiroom. On a single
                // speaker all three show the generic hdmi_in.
                if (selected) {
                    if (isMultiroom) {
                        if (this == SourceType.HDMI1) {
                            titleRes = R.string.hdmi_1;
                            activeTitleRes = R.string.hdmi_1;
                        } else if (this == SourceType.HDMI2) {
                            titleRes = R.string.hdmi_2;
                            activeTitleRes = R.string.hdmi_2;
                        } else {
                            titleRes = R.string.hdmi_3;
                            activeTitleRes = R.string.hdmi_3;
                        }
                    } else {
                        titleRes = R.string.hdmi_in;
                        activeTitleRes = R.string.hdmi_in;
                    }
                } else {
                    titleRes = R.string.hdmi_in;
                }
                break;
        }
    }

    public void updateTitleForModel(boolean isMultiroom, int modelNumber) {
        // A positive modelNumber switches to the "new" titles. Zero or a negative modelNumber falls back to
        // the plain titles.
        if (modelNumber > 0) {
            updateNewTitle(isMultiroom);
        } else {
            updateTitle(isMultiroom);
        }
    }

    public int getNewTitleRes(int modelNumber) {
        // Mirrors updateTitleForModel: modelNumber 3 gives newTitleRes, modelNumber 0 gives titleRes.
        return modelNumber > 0 ? newTitleRes : titleRes;
    }

    /**
     * Counterpart of updateTitle for newTitleRes. Unlike it, the optical branch ignores
     * isMultiroom, so a selected OPTICAL1 always gets optical_new. Unselected entries only reset
     * newTitleRes.
     */
    public void updateNewTitle(boolean isMultiroom) {

        switch (this) {
            case OPTICAL1:
            case OPTICAL2:
                if (selected) {
                    if (this == SourceType.OPTICAL1) {
                        newTitleRes = R.string.optical_new;
                        activeTitleRes = R.string.optical_new;
                    } else {
                        newTitleRes = R.string.optical_2_new;
                        activeTitleRes = R.string.optical_2_new;
                    }
                } else {
                    newTitleRes = R.string.optical_new;
                }
                break;
            case HDMI1:
            case HDMI2:
            case HDMI3:
                if (selected) {
                    if (isMultiroom) {
                        if (this == SourceType.HDMI1) {
                            newTitleRes = R.string.hdmi_1_new;
                            activeTitleRes = R.string.hdmi_1_new;
                        } else if (this == SourceType.HDMI2) {
                            newTitleRes = R.string.hdmi_2_new;
                            activeTitleRes = R.string.hdmi_2_new;
                        } else {
                            newTitleRes = R.string.hdmi_3_new;
                            activeTitleRes = R.string.hdmi_3_new;
                        }
                    } else {
                        newTitleRes = R.string.hdmi_in_new;
                        activeTitleRes = R.string.hdmi_in_new;
                    }
                } else {
                    newTitleRes = R.string.hdmi_in_new;
                }
                break;
        }
    }

    /**
     * Holds only for ALARM with selected set, which depends on an earlier fromIdAndSelect call.
     */
    public boolean isAlarmSelected() {
        return (this == ALARM && selected);
    }

    /*
     * Device support DLNA/on line services
     * */
    public boolean isDlnaLike() {
        // isOnlineService tests the same three constants.
        return (this == SourceType.DLNA
                || this == SourceType.CP
                || this == SourceType.SPOTIFY);
    }

    /*
    * DLNA-like source whose online service session is not active
    * */
    public boolean isCpOffline() {
        // DLNA and SPOTIFY count as offline whatever the radio mode. CP counts only while
        // PlaybackService2 reports no radio mode, read on every call.
        return (this == SourceType.DLNA
                || (this == SourceType.CP && !PlaybackService2.isRadioMode())
                || this == SourceType.SPOTIFY);
    }

    /**
     * Same set as isBluRayType, written as equality tests on the constant itself, so no argument
     * is needed.
     */
    public boolean isHomeAudio() {
        return (this == BLURAY
                || this == HOME_THEATER
                || this == SOUND_PLATE
                || this == SOUND_BAR);
    }

    public boolean isCpOnline() {
        // These CP checks read the radio mode on every call, so results can change between
        // calls.
        return (this == SourceType.CP
                && (PlaybackService2.isRadioMode()));
    }

    /**
     * Complement of isCpOnline for CP; both return false for every other source.
     */
    public boolean isCpNotConnected() {
        return (this == SourceType.CP
                && !PlaybackService2.isRadioMode());
    }

    /*
     * Source the speaker plays on its own (content provider or Google Cast): play and pause go to
     * the speaker as PLAY_CMD requests.
     * */
    public boolean isRemoteSource() {
        return (this == CP || this == C4A);
    }

    public boolean isOnlineService() {
        return (this == DLNA || this == CP || this == SPOTIFY);
    }

}
