/*
 * Lists the product kinds used in setup, each with a numeric code, normal and selected list icons,
 * a title string and a connection type. SpeakerListFragment shows a wired title for connectionType
 * 1 and a wireless title for 2. Only PORTABLE uses 2.
 */
package com.lge.media.musicflow.setup.steps;

import com.lge.media.musicflow.R;

public enum SpeakerType {
    SMARTAUDIO(1, R.drawable.wiz_list_check_smart_01, R.drawable.wiz_list_check_smart_02, R.string.setup_multiroom_audio, 1),
    SOUNDBAR(2, R.drawable.wiz_list_check_soundbar_01, R.drawable.wiz_list_check_soundbar_02, R.string.setup_multiroom_sound_bar, 1),
    PORTABLE(5, R.drawable.wiz_list_check_portable_01, R.drawable.wiz_list_check_portable_02, R.string.setup_multiroom_portable, 2),
    BRIDGE(0, R.drawable.wiz_list_check_bridge_01, R.drawable.wiz_list_check_bridge_02, R.string.setup_multiroom_bridge, 1);

    public int code;
    public int normalIcon;
    public int selectedIcon;
    public int titleRes;
    public int connectionType;

    SpeakerType(int code, int normalIcon, int selectedIcon, int titleRes, int connectionType) {
        this.code = code;
        this.normalIcon = normalIcon;
        this.selectedIcon = selectedIcon;
        this.titleRes = titleRes;
        this.connectionType = connectionType;
    }
}
