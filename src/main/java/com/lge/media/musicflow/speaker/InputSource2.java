/*
 * Enumerates the input sources, each with a normal and a selected icon plus four string resources:
 * a full title, a short label, and newer versions of both. getTitleRes and getLabelRes pick the
 * newer strings when the model number is above zero and the older ones otherwise.
 */
package com.lge.media.musicflow.speaker;

import com.lge.media.musicflow.R;

/**
 * Input sources with their icon and title resources.
 */
public enum InputSource2 {

    DLNA(R.drawable.ic_sound_bar_tbd_normal, R.drawable.ic_sound_bar_tbd_selected,
            R.string.dlna, R.string.dlna_new),
    BLUETOOTH(R.drawable.ic_sound_bar_bluetooth_normal, R.drawable.ic_sound_bar_bluetooth_selected,
            R.string.bluetooth, R.string.bluetooth_new),
    PORTABLE(R.drawable.ic_sound_bar_portable_normal, R.drawable.ic_sound_bar_portable_selected,
            R.string.portable, R.string.portable_new),
    AUX(R.drawable.ic_sound_bar_portable_normal, R.drawable.ic_sound_bar_portable_selected,
            R.string.aux, R.string.aux_new),
    OPTICAL1(R.drawable.ic_sound_bar_optical_normal, R.drawable.ic_sound_bar_optical_selected,
            R.string.optical_in, R.string.optical_1, R.string.optical_new, R.string.optical_new),
    CP(R.drawable.ic_sound_bar_tbd_normal, R.drawable.ic_sound_bar_tbd_selected,
            R.string.navigation_online_services, R.string.navigation_online_services),
    HDMI1(R.drawable.ic_sound_bar_hdmi_normal, R.drawable.ic_sound_bar_hdmi_selected,
            R.string.hdmi_in, R.string.hdmi_1, R.string.hdmi_in_new, R.string.hdmi_1_new),
    ARC(R.drawable.ic_sound_bar_hdmi_normal, R.drawable.ic_sound_bar_hdmi_selected,
            R.string.arc, R.string.arc_new),
    SPOTIFY(R.drawable.speaker_function_spotify, R.drawable.speaker_function_spotify,
            R.string.spotify, R.string.spotify),
    OPTICAL2(R.drawable.ic_sound_bar_optical_normal, R.drawable.ic_sound_bar_optical_selected,
            R.string.optical_2, R.string.optical_2_new),
    HDMI2(R.drawable.ic_sound_bar_hdmi_normal, R.drawable.ic_sound_bar_hdmi_selected,
            R.string.hdmi_2, R.string.hdmi_2_new),
    HDMI3(R.drawable.ic_sound_bar_hdmi_normal, R.drawable.ic_sound_bar_hdmi_selected,
            R.string.hdmi_3, R.string.hdmi_3_new),
    LGTV(R.drawable.ic_sound_bar_lgtv_normal, R.drawable.ic_sound_bar_lgtv_selected,
            R.string.lg_tv, R.string.lg_tv_new),
    MIC(R.drawable.ic_sound_bar_portable_normal, R.drawable.ic_sound_bar_portable_selected,
            R.string.mic, R.string.mic_new),
    C4A(R.drawable.ic_sound_bar_tbd_normal, R.drawable.ic_sound_bar_tbd_selected,
            R.string.navigation_online_services, R.string.navigation_online_services),
    OPTICAL_HDMI_ARC(R.drawable.ic_sound_bar_arc_normal, R.drawable.ic_sound_bar_arc_selected,
            R.string.optical_hdmi_arc, R.string.optical_hdmi_arc),
    LGOPTICAL(R.drawable.ic_sound_bar_optical_normal, R.drawable.ic_sound_bar_optical_selected,
            R.string.lg_optical, R.string.lg_optical),
    USB(R.drawable.ic_sound_bar_usb_normal, R.drawable.ic_sound_bar_usb_selected,
            R.string.usb, R.string.usb);



    /**
     * Resource ids fixed per source; the four-argument constructor fills the short forms with the
     * full ones.
     */
    public int newTitleRes;
    public int titleRes;
    public int shortTitleRes;
    public int newShortTitleRes;
    public int iconRes;
    public int selectedIconRes;

    InputSource2(int iconNormal, int iconSelected, int title, int newTitle) {
        // Sources without a separate short label reuse the title for it, so both getters return
        // the same resource.
        this(iconNormal, iconSelected, title, title, newTitle, newTitle);
    }

    InputSource2(int iconNormal, int iconSelected, int title, int shortTitle, int newTitle, int newShortTitle) {
        this.iconRes = iconNormal;
        this.titleRes = title;
        this.shortTitleRes = shortTitle;
        this.selectedIconRes = iconSelected;
        this.newTitleRes = newTitle;
        this.newShortTitleRes = newShortTitle;
    }

    /**
     * Example: OPTICAL1 gives optical_in for model 0 and optical_new for model 2; zero and
     * negative numbers both take the older string.
     */
    public int getTitleRes(int modelNumber){
        if(modelNumber > 0){
            return newTitleRes;
        }else {
            return titleRes;
        }
    }

    /**
     * Example: OPTICAL1 gives optical_1 for model 0 and optical_new for model 1, while HDMI1 gives
     * hdmi_1 and hdmi_1_new.
     */
    public int getLabelRes(int modelNumber){
        if(modelNumber > 0){
            return newShortTitleRes;
        }else {
            return shortTitleRes;
        }
    }
}
