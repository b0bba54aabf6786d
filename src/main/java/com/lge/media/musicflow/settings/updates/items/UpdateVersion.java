/*
 * Holds version strings in public fields: one application/back-end channel split into user and
 * admin, chosen by isAdmin, plus separate micom, hdmi and dsp channels. Each getter hands one Info
 * to getVersionInfoMap, which walks the ProductModel enum and copies the Info field matching each
 * constant into a map keyed by model name. No method here changes the fields, so isAdmin must be
 * set before the admin-or-user getters are called.
 */
package com.lge.media.musicflow.settings.updates.items;

import com.lge.media.musicflow.speaker.ProductModel;

import java.util.HashMap;

public class UpdateVersion {
    /**
     * One version string per client platform and per speaker model; any field left unset stays
     * null.
     */
    public static class Info {
        public String android;
        public String ios;
        public String LAS950M;
        public String LAS860M;
        public String LAS855M;
        public String LAS760M;
        public String LAS750M;
        public String NP8540;
        public String NP8340;
        public String NP8740;
        public String LAS650M;
        public String LAS660M;
        public String NP8350;
        public String MR140;
        public String SJ6;
        public String SJ8;
        public String SJ9;
        public String SJ6F;
        public String SJ8F;
        public String SJ9F;
    }

    public String ver;
    /**
     * Chooses admin or user in getApplicationVersion and getBeVersionInfo; the micom, hdmi and dsp
     * getters ignore it.
     */
    public boolean isAdmin;
    public Info user;
    public Info admin;
    public Info micom;
    public Info hdmi;
    public Info dsp;

    /**
     * Returns the android entry of the selected channel. An unset channel gives the empty string,
     * but a set channel with no android value gives null.
     */
    public String getApplicationVersion() {
        if (isAdmin) {
            return (admin != null) ? admin.android : "";
        } else {
            return (user != null) ? user.android : "";
        }
    }

    /**
     * Unlike getApplicationVersion, this returns null rather than an empty result when the
     * selected channel is unset.
     */
    public HashMap<String, String> getBeVersionInfo() {
        return getVersionInfoMap(isAdmin ? admin : user);
    }

    public HashMap<String, String> getMicomVersionInfo() {
        return getVersionInfoMap(micom);
    }

    public HashMap<String, String> getHdmiVersionInfo() {
        return getVersionInfoMap(hdmi);
    }

    public HashMap<String, String> getDspVersionInfo() {
        return getVersionInfoMap(dsp);
    }

    /**
     * Returns null for a null info. Otherwise each ProductModel constant handled by the chain
     * below becomes a key through name(); any enum constant not in the chain is skipped by the
     * final continue, so adding a model needs both a new Info field and a new branch.
     */
    private HashMap<String, String> getVersionInfoMap(Info info) {
        if (info != null) {
            HashMap<String, String> map = new HashMap<String, String>();

            for (ProductModel model : ProductModel.values()) {
                String key = null;
                String value = null;

                if (model.equals(ProductModel.LAS950M)) {
                    key = model.name();
                    value = info.LAS950M;

                } else if (model.equals(ProductModel.LAS860M)) {
                    key = model.name();
                    value = info.LAS860M;

                } else if (model.equals(ProductModel.LAS855M)) {
                    key = model.name();
                    value = info.LAS855M;

                } else if (model.equals(ProductModel.LAS760M)) {
                    key = model.name();
                    value = info.LAS760M;

                } else if (model.equals(ProductModel.LAS750M)) {
                    key = model.name();
                    value = info.LAS750M;

                } else if (model.equals(ProductModel.NP8540)) {
                    key = model.name();
                    value = info.NP8540;

                } else if (model.equals(ProductModel.NP8340)) {
                    key = model.name();
                    value = info.NP8340;

                } else if (model.equals(ProductModel.NP8740)) {
                    key = model.name();
                    value = info.NP8740;

                } else if (model.equals(ProductModel.LAS650M)) {
                    key = model.name();
                    value = info.LAS650M;

                } else if (model.equals(ProductModel.LAS660M)) {
                    key = model.name();
                    value = info.LAS660M;

                } else if (model.equals(ProductModel.NP8350)) {
                    key = model.name();
                    value = info.NP8350;

                } else if (model.equals(ProductModel.MR140)) {
                    key = model.name();
                    value = info.MR140;

                } else if (model.equals(ProductModel.SJ6)) {
                    key = model.name();
                    value = info.SJ6;

                } else if (model.equals(ProductModel.SJ8)) {
                    key = model.name();
                    value = info.SJ8;

                } else if (model.equals(ProductModel.SJ9)) {
                    key = model.name();
                    value = info.SJ9;

                } else if (model.equals(ProductModel.SJ6F)) {
                    key = model.name();
                    value = info.SJ6F;

                } else if (model.equals(ProductModel.SJ8F)) {
                    key = model.name();
                    value = info.SJ8F;

                } else if (model.equals(ProductModel.SJ9F)) {
                    key = model.name();
                    value = info.SJ9F;

                } else
                    continue;

                // HashMap accepts null values, so a model whose field was never set still appears
                // as a key mapped to null. For example, a user channel with only SJ8 set gives SJ8
                // mapped to its version and every other model in the chain mapped to null.
                map.put(key, value);
            }

            return map;
        }

        return null;
    }
}
