/*
 * Wraps the speaker's product info reply: model name and type, network kind, registration, region,
 * protocol version, and a nested Info block with name, volume, group, MAC addresses and function
 * lists. Static helpers turn the integer codes into labels, roles and drawable ids, with a
 * fallback for unknown codes, and count HDMI or optical entries in a function list. getRole,
 * getFunction and toString read info without a null check. getBluetoothAddress and getUpdateStatus
 * fall back when info is null.
 */
package com.lge.media.musicflow.route.model;

import android.text.TextUtils;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.speaker.SourceType;

import java.io.Serializable;

public class ProductInfoResponse extends MultiroomResponse<ProductInfoResponse.Data>
            implements Serializable {

    /**
     * Codes for Data.modeltype, read by modelTypeToString, getModelIcon and isBridge.
     */
    public static final int MODEL_TYPE_BRIDGE    = 0;
    public static final int MODEL_TYPE_BASIC     = 1;
    public static final int MODEL_TYPE_SOUND_BAR = 2;
    public static final int MODEL_TYPE_MONO      = 3;
    public static final int MODEL_TYPE_CONNECTOR = 4;
    public static final int MODEL_TYPE_PORTABLE  = 5;

    /**
     * Codes for Data.network, labelled by networkTypeToString.
     */
    public static final int NETWORK_WIRED      = 0;
    public static final int NETWORK_WIRELESS   = 1;
    public static final int NETWORK_MESHED     = 2;

    /**
     * Codes for Info.spktype; getRole maps each one to the Role of the same name.
     */
    public static final int TYPE_INDIVIDUAL = 0;
    public static final int TYPE_MASTER     = 1;
    public static final int TYPE_SLAVE      = 2;
    public static final int TYPE_SURROUND_MASTER = 3;
    public static final int TYPE_SURROUND_SLAVE  = 4;

    /**
     * getRole in this class never returns TX_MASTER.
     */
    public enum Role {
        INDIVIDUAL, MASTER, SLAVE, SURROUND_MASTER, SURROUND_SLAVE, TX_MASTER
    }

    /**
     * Nested device details: spktype feeds getRole and btmac feeds getBluetoothAddress.
     */
    public static class Info {

        public int spktype;
        public String name;

        public boolean demo;
        public boolean update;

        public long playlistversion;

        public int function;

        public int vol;
        public boolean mute;

        public int groupcolor;
        public int groupid;

        public String wiredmac;
        public String wirelessmac;
        public String btmac;

        public int channel;

        public int[] functionlist;
        public int[] eqlist;

        public boolean ledset;

        public int icon;

        public String bever;

    }

    /**
     * Unknown codes fall back to "Basic", the same label as code 1, so the label alone cannot tell
     * them apart.
     */
    public static String modelTypeToString(int modelType) {
        switch(modelType) {
            case MODEL_TYPE_BRIDGE:
                return "Bridge";
            case MODEL_TYPE_BASIC:
                return "Basic";
            case MODEL_TYPE_SOUND_BAR:
                return "Sound bar";
            case MODEL_TYPE_MONO:
                return "Mono";
            case MODEL_TYPE_CONNECTOR:
                return "Connector";
            case MODEL_TYPE_PORTABLE:
                return "Portable";
        }

        return "Basic";
    }

    /**
     * Unknown codes give "Unknown" rather than a default type.
     */
    public static String networkTypeToString(int networkType) {
        switch (networkType) {
            case NETWORK_WIRED:
                return "Wired";
            case NETWORK_WIRELESS:
                return "Wireless";
            case NETWORK_MESHED:
                return "Mesh";
        }

        return "Unknown";
    }

    /**
     * Any code outside 0 to 4 is treated as INDIVIDUAL; for example, 7 gives Role.INDIVIDUAL.
     */
    public static Role getRole(int spkType) {
        switch (spkType) {
        case TYPE_INDIVIDUAL:
            return Role.INDIVIDUAL;
        case TYPE_MASTER:
            return Role.MASTER;
        case TYPE_SLAVE:
            return Role.SLAVE;
        case TYPE_SURROUND_MASTER:
            return Role.SURROUND_MASTER;
        case TYPE_SURROUND_SLAVE:
            return Role.SURROUND_SLAVE;
        default:
            return Role.INDIVIDUAL;
        }
    }

    /**
     * Needs data and data.info to be non-null.
     */
    public Role getRole() {
        return getRole(data.info.spktype);
    }

    /**
     * Counts entries equal to any of the three HDMI ids and returns true once two or more match.
     * Both {HDMI1, HDMI2} and a duplicated {HDMI1, HDMI1} give true; null or an empty array gives
     * false.
     */
    public static boolean hasMoreThanTwoHDMI(int[] functions) {
        int count = 0;

        if (functions != null) {
            for (int function : functions) {
                if (function == SourceType.HDMI1.id
                        || function == SourceType.HDMI2.id
                        || function == SourceType.HDMI3.id) {
                    count++;
                }
            }
        }

        return 1 < count;
    }

    /**
     * Same counting rule for the two optical ids: two or more matches give true.
     */
    public static boolean hasMoreThanTwoOptical(int[] functions) {
        int count = 0;

        if (functions != null) {
            for (int function : functions) {
                if (function == SourceType.OPTICAL1.id
                        || function == SourceType.OPTICAL2.id) {
                    count++;
                }
            }
        }

        return 1 < count;
    }

    /**
     * Basic, connector and unknown codes share the h5 drawable.
     */
    public static int getModelIcon(int modelType) {
        switch (modelType) {
            case ProductInfoResponse.MODEL_TYPE_BRIDGE:
                return R.drawable.wiz_list_product_bridge;
            case ProductInfoResponse.MODEL_TYPE_SOUND_BAR:
                return R.drawable.wiz_list_product_soundbar;
            case ProductInfoResponse.MODEL_TYPE_MONO:
                return R.drawable.wiz_list_product_h3;
            case ProductInfoResponse.MODEL_TYPE_PORTABLE:
                return R.drawable.wiz_list_product_portable;
            default:
                return R.drawable.wiz_list_product_h5;
        }
    }

    public boolean isBridge() {
        return data.modeltype == MODEL_TYPE_BRIDGE;
    }

    public boolean isRegistered() {
        return data.reg;
    }

    public String getModelName() {
        return data.modelname;
    }

    public int getModelType() {
        return data.modeltype;
    }

    public String getPetName() {
        return data.petname;
    }

    public int getModelNumber() {
        return data.modelnum;
    }

    public int getNetworkType() {
        return data.network;
    }

    public String getRegion() {
        return data.region;
    }

    public int getProtocolVersion() {
        return data.protover;
    }

    /**
     * Unlike getBluetoothAddress, this does not check info for null.
     */
    public int getFunction() {
        return data.info.function;
    }

    public String getBluetoothAddress() {
        if (data.info != null) {
            return data.info.btmac;
        }

        return null;
    }

    public Info getProductInfo() {
        return data.info;
    }

    /**
     * False when info is missing.
     */
    public boolean getUpdateStatus() {
        return data.info != null && data.info.update;
    }

    /**
     * Also reads data.info directly, and prints "None" for each empty or null MAC address.
     */
    @Override
    public String toString() {

        return String.format("%s [%s]\n"
                        + "Model info    : %s (%s) [%s]\n"
                        + "Name/pet name : %s [%s]\n"
                        + "Wired mac     : %s\n"
                        + "Wireless mac  : %s\n"
                        + "Bluetooth mac : %s\n",
                data.reg ? "Registered" : "Un-registered", ProductInfoResponse.networkTypeToString(data.network),
                data.modelname,
                ProductInfoResponse.modelTypeToString(data.modeltype),
                data.region,
                data.info.name, data.petname,
                TextUtils.isEmpty(data.info.wiredmac) ? "None" : data.info.wiredmac,
                TextUtils.isEmpty(data.info.wirelessmac) ? "None" : data.info.wirelessmac,
                TextUtils.isEmpty(data.info.btmac) ? "None" : data.info.btmac
        );
    }

    @SuppressWarnings("unused")
    class Data {

        /**
         * 모델명
         */
        String modelname;

        /**
         * 모델 분류(브릿지(0), 기본(1), 사운드바(2), 모노(3), 커넥터(4), 포터블(5))
         */
        int modeltype;

        /**
         * 펫네임
         */
        String petname;

        /**
         * 모델 넘버
         */
        int modelnum;

        /**
         * 유선(0), 무선(1), 메쉬(2)
         */
        int network;

        /**
         * 등록되어 있는지 여부
         */
        boolean reg;

        /**
         * 지역 구분
         */
        String region;

        /**
         * 프로토콜 버전
         */
        int protover;

        /**
         * Device details from Info; this may be absent, as the null checks in getBluetoothAddress
         * and getUpdateStatus allow.
         */
        Info info;

    }

}
