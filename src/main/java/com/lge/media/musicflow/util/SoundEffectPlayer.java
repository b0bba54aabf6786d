package com.lge.media.musicflow.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.lge.media.musicflow.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SoundEffectPlayer {
    private static final String LOG_TAG = "d";
    /**
     * One shared player for the process, created by the first getInstance call.
     */
    private static SoundEffectPlayer instance;
    private Context appContext;
    private AssetManager assets;
    private SoundPool soundPool;
    /**
     * Keyed by enum name; an effect whose asset failed to load has no entry here.
     */
    private Map<String, Integer> soundIds = new HashMap<>();

    public enum SoundEffect {
        CONNECTION_SUCCESS("connection_success.wav", R.raw.connection_success),
        TAG("tag.wav", R.raw.tag);

        private String fileName;
        private int resId;

        SoundEffect(String fileName, int resId) {
            this.fileName = fileName;
            this.resId = resId;
        }

        public String getFileName() {
            return this.fileName;
        }
    }

    private SoundEffectPlayer(Context context) {
        this.appContext = context.getApplicationContext();
        this.assets = this.appContext.getAssets();
        // Before Lollipop, SoundPool has no builder, so the legacy constructor with the
        // notification stream is used; both paths allow one stream at a time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            this.soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        } else {
            this.soundPool = new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setMaxStreams(1).build();
        }
        // Each effect is loaded from assets by its file name, not from its raw resource id.
        for (SoundEffect soundEffect : SoundEffect.values()) {
            try {
                AssetFileDescriptor descriptor = this.assets.openFd(soundEffect.getFileName());
                this.soundIds.put(soundEffect.name(), Integer.valueOf(this.soundPool.load(descriptor, 1)));
                descriptor.close();
            } catch (IOException e) {
                // A missing asset is only logged; play then skips that effect without error.
                Log.d(LOG_TAG, soundEffect.getFileName() + " not loaded.", e);
            }
        }
    }

    private float getVolumeRatio() {
        AudioManager audioManager = (AudioManager) this.appContext.getSystemService("audio");
        // Scales playback to the notification volume, for example 5 of 15 gives 0.333 for both
        // channels.
        return ((float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)) / ((float) audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
    }

    public static SoundEffectPlayer getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            instance = new SoundEffectPlayer(context);
        }
        return instance;
    }

    public void play(SoundEffect soundEffect, int priority) {
        Integer soundId = this.soundIds.get(soundEffect.name());
        if (soundId != null) {
            float volume = getVolumeRatio();
            // Loop 0 plays once and rate 1.0 keeps normal speed; with one stream, priority decides
            // whether a new sound replaces one already playing.
            this.soundPool.play(soundId.intValue(), volume, volume, priority, 0, 1.0f);
        }
    }
}
