package com.lge.media.musicflow.volume;

/**
 * Converts between the volume a speaker reports and accepts (device scale) and the volume the app
 * shows in its dialogs and route descriptors (display scale, 0..100). Values outside a scale are
 * clamped to it.
 */
public final class VolumeConverter {
    public static final int DEVICE_MAX = 100;
    public static final int DISPLAY_MAX = 100;

    private VolumeConverter() {
    }

    public static int toDisplayVolume(int deviceVolume) {
        return scale(deviceVolume, DEVICE_MAX, DISPLAY_MAX);
    }

    public static int toDeviceVolume(int displayVolume) {
        return scale(displayVolume, DISPLAY_MAX, DEVICE_MAX);
    }

    /**
     * A volume from a product info reply, in the device scale, as the app keeps it.
     */
    public static int convert(int deviceVolume) {
        return toDisplayVolume(deviceVolume);
    }

    /**
     * A kept (display scale) volume for a MediaRouteDescriptor, whose maximum is DISPLAY_MAX.
     */
    public static int toRouteVolume(int volume) {
        return Math.max(0, Math.min(DISPLAY_MAX, volume));
    }

    private static int scale(int volume, int fromMax, int toMax) {
        int clamped = Math.max(0, Math.min(fromMax, volume));
        return Math.round(clamped * (float) toMax / fromMax);
    }
}
