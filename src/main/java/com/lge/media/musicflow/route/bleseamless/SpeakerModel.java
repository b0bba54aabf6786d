/*
 * Maps advertised speaker names to a fixed set of models, each with a group, an RSSI compensation,
 * a category, two drawable resources and name aliases. fromName normalizes a name and looks it up
 * in a table built once from constant names and whitespace-free aliases. When the lookup fails it
 * returns None, or null in whitelist mode. RSSI compensation and default volume can be changed per
 * constant. saveSettings and loadSettings store them in SharedPreferences as JSON maps keyed by
 * constant name, together with the whitelist flag.
 */
package com.lge.media.musicflow.route.bleseamless;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lge.media.musicflow.R;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SpeakerModel {
    /**
     * Constructor arguments are, in order, group, rssiCompensation, category, lengthImageRes,
     * listImageRes and aliases; None uses -1 for both image resources.
     */
    None(-1, 0, 1, -1, -1, new String[] {"No name"}),
    NP8340(1, -1, 1, R.drawable.set_ble_length_speaker_01, R.drawable.wiz_list_product_h3, new String[] { "Music Flow H3", "LG Music Flow H3", "Smart Audio NP8340", "LG Smart Audio NP8340" }),
    NP8350(1, 0, 5, R.drawable.set_ble_length_speaker_03, R.drawable.wiz_list_product_portable, new String[] { "Music Flow H4", "LG Music Flow H4", "Smart Audio NP8350", "LG Smart Audio NP8350" }),
    NP8540(1, 2, 1, R.drawable.set_ble_length_speaker_02, R.drawable.wiz_list_product_h5, new String[] { "Music Flow H5", "LG Music Flow H5", "Smart Audio NP8540", "LG Smart Audio NP8540" }),
    NP8740(1, 7, 1, R.drawable.set_ble_length_speaker_02, R.drawable.wiz_list_product_h7, new String[] { "Music Flow H7", "LG Music Flow H7", "Smart Audio NP8740", "LG Smart Audio NP8740" }),    
	LAS650M(1, 10, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[] { "Music Flow HS6", "LG HS6", "Sound Bar LAS650M", "LG Sound Bar LAS650M", "Music Flow LAS851M", "Music Flow LAS650M" }),
    LAS660M(1, 10, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[] { "Music Flow SH6", "LG SH6", "Sound Bar SH6", "LG Sound Bar SH6", "LG DSH7" }),
    LAS750M(1, -10, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[] { "Music Flow HS7", "LG HS7", "Sound Bar LAS750M", "LG Sound Bar LAS750M", "LG LAS750M", "Music Flow LAS751M", "LG LAS751M", "Music Flow LAS750M" }),
    LAS760M(1, -10, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[] { "Music Flow SH7", "LG SH7", "Sound Bar SH7", "LG Sound Bar SH7", "Music Flow SH7B", "LG SH7B", "Music Flow DSH8", "LG DSH8", "Music Flow HS7 II", "Music Flow LAS760M", "LG HS7 II", "Sound Bar LAS760M", "LG Sound Bar LAS760M", "LG LAS760M", "Music Flow LAS761M", "LG LAS761M" }),
    LAS855M(1, -7, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[] { "Music Flow HS8", "LG HS8", "Sound Bar LAS855M", "LG Sound Bar LAS855M", "LG LAS855M", "Music Flow LAS855M" }),
    LAS860M(1, -7, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[] { "Music Flow SH8", "LG SH8", "Sound Bar SH8", "LG Sound Bar SH8", "Music Flow DSH9", "LG DSH9", "Music Flow HS8 II", "Music Flow LAS860M", "LG HS8 II", "Sound Bar LAS860M", "LG Sound Bar LAS860M", "LG LAS860M", "Music Flow LAS861M", "LG LAS861M" }),
    LAS950M(1, -2, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[] { "Music Flow HS9", "LG HS9", "Sound Bar LAS950M", "LG Sound Bar LAS950M", "LG LAS950M", "Music Flow LAS950M" }),
    SJ6(1, -7, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[]{"LG SJ6", "LG SJ7"}),
    SJ8(1, -7, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[]{"LG SJ8", "LG SJC8"}),
    SJ9(1, -7, 2, R.drawable.set_ble_length_speaker_05, R.drawable.wiz_list_product_soundbar, new String[]{"LG SJ9", "LG SJC9A"}),
    NP7550(2, 0, 5, R.drawable.set_ble_length_speaker_03, R.drawable.wiz_list_product_portable, new String[] { "Music Flow P7", "LG Music Flow P7", "Smart Audio NP7550", "LG Smart Audio NP7550" });

    private int group;
    private String[] aliases;
    private int rssiCompensation;
    private int defaultVolume;
    private int category;
    private int lengthImageRes;
    private int listImageRes;

    /**
     * Shared by all constants; when true, a name that does not resolve gives null instead of None.
     */
    private static boolean whitelistOnly = false;

    /**
     * Enum constants are constructed before the remaining static fields are set, so buildLookup
     * sees every constant through values().
     */
    private static final Map<String, SpeakerModel> lookupByName =
            Collections.unmodifiableMap(buildLookup());

    /**
     * defaultVolume is not a parameter, so it stays -1 until loadSettings or setDefaultVolume
     * assigns it; the parameters then overwrite the earlier placeholder values for compensation
     * and images.
     */
    SpeakerModel(int group, int rssiCompensation, int category, int lengthImageRes,
                 int listImageRes, String[] aliases) {
        this.rssiCompensation = 0;
        this.lengthImageRes = -1;
        this.listImageRes = -1;
        this.defaultVolume = -1;
        this.aliases = aliases;
        this.rssiCompensation = rssiCompensation;
        this.category = category;
        this.lengthImageRes = lengthImageRes;
        this.listImageRes = listImageRes;
        this.group = group;
    }

    public static SpeakerModel fromName(String name) {
        if (name == null) {
            return whitelistOnly ? null : None;
        }

        // All whitespace is removed, matching how buildLookup stores aliases; the lookup is
        // otherwise case-sensitive.
        String key = name.replaceAll("\\s+", "");
        if (key.isEmpty()) {
            return whitelistOnly ? null : None;
        }

        // model + version between brackets is not necessary
        int bracketIndex = key.lastIndexOf("(");
        // Everything from the last opening bracket on is cut off, so "AB 12 (v2)" becomes
        // "AB12(v2)" and then the key "AB12"; without a bracket the whole string is kept.
        if (bracketIndex < 0) {
            bracketIndex = key.length();
        }
        key = key.substring(0, bracketIndex);

        SpeakerModel model = lookupByName.get(key);
        if (model == null) {
            model = whitelistOnly ? null : None;
        }
        return model;
    }

    /**
     * Missing keys read as an empty string, for which Gson returns null, so the stored values stay
     * as they are. Only models named in a map are changed, and the whitelist flag is always
     * overwritten, with false when it is absent.
     */
    public static void loadSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        String rssiCompensationJson = prefs.getString("seamless_play.modelinfo.rssicompensation", "");
        String defaultVolumeJson = prefs.getString("seamless_play.modelinfo.default_volume", "");
        whitelistOnly = prefs.getBoolean("seamless_play.modelinfo.whitelist", false);
        Gson gson = new Gson();
        // Both stored maps use this one type, model name to integer.
        Type type = new TypeToken<Map<String, Integer>>(){}.getType();
        Map<String, Integer> rssiCompensations =
                gson.fromJson(rssiCompensationJson, type);
        if (rssiCompensations != null) {
            for (SpeakerModel model : SpeakerModel.values()) {
                Integer mapped = rssiCompensations.get(model.getModelName());
                if (mapped != null) {
                    model.setRssiCompensation(mapped);
                }
            }
        }

        Map<String, Integer> defaultVols =
                gson.fromJson(defaultVolumeJson, type);
        if (defaultVols != null) {
            for (SpeakerModel model : SpeakerModel.values()) {
                Integer mapped = defaultVols.get(model.getModelName());
                if (mapped != null) {
                    model.setDefaultVolume(mapped);
                }
            }
        }
    }
    
    public static void setWhitelistOnly(boolean value) {
        whitelistOnly = value;
    }

    /**
     * Writes every constant, None included, so a later loadSettings restores default volumes of -1
     * explicitly; apply commits in the background without reporting errors.
     */
    public static void saveSettings(Context context) {
        Map<String, Integer> rssiCompensations = new HashMap<String, Integer>();
        Map<String, Integer> defaultVolumes = new HashMap<String, Integer>();

        for (SpeakerModel model : SpeakerModel.values()) {
            String key = model.getModelName();
            rssiCompensations.put(key, model.getRssiCompensation());
            defaultVolumes.put(key, model.getDefaultVolume());
        }

        Gson gson = new Gson();
        String rssiCompensationJson = gson.toJson(rssiCompensations);
        String defaultVolumeJson = gson.toJson(defaultVolumes);

        SharedPreferences prefs = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("seamless_play.modelinfo.rssicompensation", rssiCompensationJson);
        editor.putString("seamless_play.modelinfo.default_volume", defaultVolumeJson);
        editor.putBoolean("seamless_play.modelinfo.whitelist", whitelistOnly);
        editor.apply();
    }
    
    public static boolean isWhitelistOnly() {
        return whitelistOnly;
    }

    /**
     * Keys are constant names plus aliases with whitespace removed; if two entries produce the
     * same key, the later put wins.
     */
    private static Map<String, SpeakerModel> buildLookup() {
        Map<String, SpeakerModel> map = new HashMap<String, SpeakerModel>();
        for (SpeakerModel model : SpeakerModel.values()) {
            map.put(model.toString(), model);
            for (int i = 0; i < model.aliases.length; i++) {
                String altName = model.aliases[i];
                altName = altName.replaceAll("\\s+", "");
                map.put(altName, model);
            }
        }
        return map;
    }

    public String getModelName() {
        // The constant name, which is also the key in both stored JSON maps.
        return this.name();
    }

    public void setRssiCompensation(int value) {
        this.rssiCompensation = value;
    }

    public void setDefaultVolume(int level) {
        this.defaultVolume = level;
    }

    public String[] getAliases() {
        return this.aliases;
    }

    public int getRssiCompensation() {
        return this.rssiCompensation;
    }

    public int getCategory() {
        return this.category;
    }

    public int getLengthImageRes() {
        return this.lengthImageRes;
    }

    public int getIconResId() {
        return this.listImageRes;
    }

    public int getDefaultVolume() {
        return this.defaultVolume;
    }

    public int getGroup() { return this.group; }
}
