/*
 * Holds, for each speaker model and source type, the drawable and string resource ids the UI shows
 * for it: list icons in plain, normal and selected forms, volume popup icons and a display name.
 * Static lookups find a constant either by its name, matched case-insensitively against a model
 * string, or by its name string resource. When nothing matches they fall back to DEFAULT_TYPE
 * (NP8540). Constants built with the four-argument constructor have no popup icons, so their popup
 * fields stay 0 and the popup lookups skip them.
 */
package com.lge.media.musicflow.speaker;

import com.lge.media.musicflow.R;

public enum ProductModel{
	/**
	 * Six-argument form: list icon, normal icon, selected icon, volume popup icon, muted volume
	 * popup icon, then the name string resource.
	 */
	NP8740(R.drawable.wiz_list_product_h7, R.drawable.wiz_list_product_h7_normal,
			R.drawable.wiz_list_product_h7_selected, R.drawable.popup_volum_h7,
			R.drawable.popup_volum_mute_h7, R.string.np8740),

	NP8540(R.drawable.wiz_list_product_h5, R.drawable.wiz_list_product_h5_normal,
			R.drawable.wiz_list_product_h5_selected, R.drawable.popup_volum_h5,
			R.drawable.popup_volum_mute_h5, R.string.np8540),

	NP8340(R.drawable.wiz_list_product_h3, R.drawable.wiz_list_product_h3_normal,
			R.drawable.wiz_list_product_h3_selected, R.drawable.popup_volum_h3,
			R.drawable.popup_volum_mute_h3, R.string.np8340),

	NP8350(R.drawable.wiz_list_product_portable, R.drawable.wiz_list_product_portable_normal,
			R.drawable.wiz_list_product_portable_selected, R.drawable.popup_volum_portable,
			R.drawable.popup_volum_mute_portable,R.string.np8350),

	LAS950M(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.las950m),

	LAS860M(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.las860m),

	LAS855M(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.las855m),

	LAS760M(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.las760m),

	LAS750M(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.las750m),

	LAS660M(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.las660m),

	LAS650M(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.las650m),

	SJ6(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.sj6),

	SJ8(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.sj8),

	SJ9(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
			R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
			R.drawable.popup_volum_mute_soundbar, R.string.sj9),

    /**
     * SJ6F, SJ8F and SJ9F reuse the name strings of SJ6, SJ8 and SJ9, so
     * indexOfNameRes(R.string.sj6) returns the ordinal of SJ6, which is declared first, never that
     * of SJ6F.
     */
    SJ6F(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
            R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
            R.drawable.popup_volum_mute_soundbar, R.string.sj6),

    SJ8F(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
            R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
            R.drawable.popup_volum_mute_soundbar, R.string.sj8),

    SJ9F(R.drawable.wiz_list_product_soundbar, R.drawable.wiz_list_product_soundbar_normal,
            R.drawable.wiz_list_product_soundbar_selected, R.drawable.popup_volum_soundbar,
            R.drawable.popup_volum_mute_soundbar, R.string.sj9),

	/**
	 * From here on the four-argument constructor is used, so popupIconRes and popupMuteIconRes are
	 * 0 for these constants.
	 */
	MR140(R.drawable.wiz_list_product_bridge, R.drawable.wiz_list_product_bridge_normal,
			R.drawable.wiz_list_product_bridge_selected, R.string.bridge),

    DEVICE(R.drawable.ic_speaker_single_device, R.drawable.ic_speaker_single_device_normal,
            R.drawable.ic_speaker_single_device_selected, R.string.navigation_music_library_local_phone),

    BLUETOOTH(R.drawable.ic_speaker_single_bluetooth, R.drawable.ic_sound_bar_bluetooth_normal,
            R.drawable.ic_sound_bar_bluetooth_selected, R.string.bluetooth),

	BLURAY_PLAYER(R.drawable.ic_speaker_single_bluray_player, R.drawable.ic_sound_bar_bluray_player_normal,
			R.drawable.ic_sound_bar_bluray_player_selected, R.string.bluray_disc_player),

	HOME_THEATER(R.drawable.ic_speaker_single_hometheater, R.drawable.ic_sound_bar_home_theater_normal,
			R.drawable.ic_sound_bar_home_theater_selected, R.string.bluray_disc_home_theater_system),

    SOUND_PLATE(R.drawable.ic_speaker_single_soundplate, R.drawable.ic_sound_bar_soundplate_normal,
            R.drawable.ic_sound_bar_soundplate_selected, R.string.sound_plate),

    SOUND_BAR(R.drawable.ic_speaker_single_soundbar, R.drawable.ic_sound_bar_soundbar_normal,
            R.drawable.ic_sound_bar_soundbar_selected, R.string.sound_bar);


	/**
	 * Resource ids are set once by the constructors, but they are public and not final, so any
	 * write changes the value for every user of the constant.
	 */
	public int iconRes;
	public int normalIconRes;
	public int selectedIconRes;
	public int nameRes;
	/**
	 * A value of 0 means the constant has no popup icon; getPopupIconRes and getPopupMuteIconRes
	 * rely on this to fall back to DEFAULT_TYPE.
	 */
	public int popupIconRes;
	public int popupMuteIconRes;

	/**
	 * Fallback for every lookup below when no constant matches.
	 */
	static final ProductModel DEFAULT_TYPE = NP8540;

    /**
     * Leaves the popup fields at Java's int default of 0.
     */
    ProductModel(int icon, int normalIcon, int hlIcon, int name){
		iconRes = icon;
		normalIconRes = normalIcon;
		selectedIconRes = hlIcon;
		nameRes = name;
	}

    ProductModel(int icon, int normalIcon, int hlIcon, int popup, int popupMute, int name){
		iconRes = icon;
        normalIconRes = normalIcon;
        selectedIconRes = hlIcon;
        nameRes = name;
        popupIconRes = popup;
        popupMuteIconRes = popupMute;
    }

	/**
	 * 이름 리소스에 해당하는 ProductModel의 순번을 찾는다.
	 *
	 * @param nameRes 이름 리소스
	 * @return ordinal index
	 */
	public static int indexOfNameRes(final int nameRes) {
		// Scans in declaration order and returns the first match, so a duplicated name resource
		// resolves to the earlier constant; an unknown id yields NP8540's ordinal.
		for (ProductModel type : values()) {
			if (nameRes == type.nameRes) {
				return type.ordinal();
			}
		}

		// 일치하는 것이 없다면 기본값
		return DEFAULT_TYPE.ordinal();
	}

    /**
     * Unselected icon lookup, with the same matching and fallback as getIconResByName called with
     * hl false.
     */
    public static int getIconRes(String nameSource) {
        return getIconResByName(nameSource, false);
    }

    public static int getIconResByName(String nameSource, boolean hl) {
        for (ProductModel type : values()) {
            // toString() is not overridden, so it returns the constant name, and the match ignores
            // case: "np8740" and "NP8740" both select NP8740, while null never matches and ends in
            // the default.
            if (type.toString().equalsIgnoreCase(nameSource)) {
                return hl ? type.selectedIconRes : type.iconRes;
            }
        }

        // hl picks the selected icon over the plain one for the default, just as it does for a
        // match.
        return hl ? DEFAULT_TYPE.selectedIconRes : DEFAULT_TYPE.iconRes;
    }

    /**
     * Chooses a color resource from the flag alone; the result does not depend on any model.
     */
    public static int getHighlightColor(boolean hl) {
        return hl ? R.color.multiroom_highlight : R.color.multiroom_default;
    }

    /**
     * Uses the same name matching as getIconResByName; unknown or null names give NP8540's normal
     * icon.
     */
    public static int getNormalIconRes(String nameSource) {
        for (ProductModel type : values()) {
            if (type.toString().equalsIgnoreCase(nameSource)) {
                return type.normalIconRes;
            }
        }

        return DEFAULT_TYPE.normalIconRes;
    }

    public static int getPopupIconRes(String nameSource) {
        for (ProductModel type : values()) {
            // A name match alone is not enough; the constant must also have a popup icon. For
            // "BLUETOOTH" the name matches but popupIconRes is 0, so the loop finishes and
            // NP8540's popup icon is returned.
            if (type.toString().equalsIgnoreCase(nameSource) && type.popupIconRes > 0) {
                return type.popupIconRes;
            }
        }

        return DEFAULT_TYPE.popupIconRes;
    }

    public static int getPopupMuteIconRes(String nameSource) {
        for (ProductModel type : values()) {
            // Same rule as getPopupIconRes: constants without a muted popup icon fall back to
            // NP8540's.
            if (type.toString().equalsIgnoreCase(nameSource) && type.popupMuteIconRes > 0) {
                return type.popupMuteIconRes;
            }
        }

        return DEFAULT_TYPE.popupMuteIconRes;
    }
}
