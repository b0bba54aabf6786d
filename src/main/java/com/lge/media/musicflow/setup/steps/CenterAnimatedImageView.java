/*
 * Shows a frame animation centred over up to four stacked background images, inflated from
 * center_animation_widget. setFrames must be called first: it stores the frames, shows frame 0 and
 * fills the backgrounds. Attaching to a window starts an AnimationHandler that swaps the image
 * every frameDelay milliseconds and reschedules itself. Detaching removes the handler's pending
 * messages and the layout listener. setImageResource sets backgrounds only and disables the
 * animation, so attach and detach then skip the handler and the listener.
 */
package com.lge.media.musicflow.setup.steps;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lge.media.musicflow.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View to show sequential animated image which is composed of frame images at center of layout
 */

public class CenterAnimatedImageView extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private ImageView animationImage;

    /**
     * Delay in milliseconds between frames. setDuration changes it for messages scheduled
     * afterwards.
     */
    private long frameDelay = 300;

    private int[] frameResources;

    private int frameIndex;

    /**
     * When true, frames cycle in order; when false, they play back and forth.
     */
    private boolean loop;

    /**
     * In back-and-forth mode, true means the index is rising through the frames and false means it
     * is falling.
     */
    private boolean reversing;

    private boolean animationDisabled;

    private AnimationHandler animationHandler;

    public CenterAnimatedImageView(Context context) {
        super(context);

        inflateLayout(context);
    }

    public CenterAnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflateLayout(context);
    }

    /**
     * removeOnGlobalLayoutListener exists only from API 16, so older releases use the deprecated
     * name. This is skipped when the animation is disabled, because attach never added the
     * listener in that case.
     */
    private void unregisterLayoutListener() {
        if (!animationDisabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.center_animation_widget, this);
    }

    public void setFrames(int[] backgrounds, int[] frames, boolean loop) {
        this.loop = loop;
        frameResources = frames;

        animationImage = (ImageView) findViewById(R.id.animation_image);
        frameIndex = 0;
        // Requires at least one frame. frameIndex ends at 1, so the first tick moves on from the
        // frame shown here.
        animationImage.setImageResource(frameResources[frameIndex++]);

        setBackground(backgrounds);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!animationDisabled) {
            animationHandler = new AnimationHandler();

            Message message = new Message();
            message.what = 1;
            // The first swap happens one frame delay after attach.
            animationHandler.sendMessageDelayed(message, frameDelay);

            getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!animationDisabled) {
            animationHandler.removeMessages(1);

            unregisterLayoutListener();
        }
    }

    @Override
    public void onGlobalLayout() {
        if (!animationDisabled) {
            if (animationImage != null) {
                android.view.ViewGroup.LayoutParams layoutParams = animationImage.getLayoutParams();
                // Setting the same params again makes the image request a new layout on each
                // global layout pass.
                animationImage.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Fills background views 01 to 04 in order. Views past the array's length keep their images,
     * and more than four entries make the list lookup throw.
     */
    public void setBackground(int[] backgrounds) {
        List<ImageView> backgroundViews = new ArrayList<>();

        backgroundViews.add(((ImageView) findViewById(R.id.animation_background_image_01)));
        backgroundViews.add(((ImageView) findViewById(R.id.animation_background_image_02)));
        backgroundViews.add(((ImageView) findViewById(R.id.animation_background_image_03)));
        backgroundViews.add(((ImageView) findViewById(R.id.animation_background_image_04)));

        for (int i = 0; i < backgrounds.length; i++) {
            backgroundViews.get(i).setImageResource(backgrounds[i]);
        }
    }

    public void setDuration(long time) {
        // Zero or negative values are ignored.
        if (time > 0) {
            frameDelay = time;
        }
    }

    public void setImageResource(int[] backgrounds) {
        // Attach reads this flag, so only a call made before attaching keeps the handler from
        // starting.
        animationDisabled = true;
        setBackground(backgrounds);
    }

    /**
     * Created during attach on the UI thread, so its ticks run on that thread's looper and can
     * update the views directly.
     */
    class AnimationHandler extends Handler {

        AnimationHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {

            // If no frames were set, no further tick is scheduled, and the animation stays idle
            // until the next attach.
            if (animationImage != null) {
                if (loop) {
                    // Wraps before reading. With two frames, after setFrames has shown frame 0,
                    // the ticks show 1, 0, 1, 0.
                    if (frameIndex >= frameResources.length) {
                        frameIndex = 0;
                    }

                    animationImage.setImageResource(frameResources[frameIndex++]);
                } else {
                    // Trace for three frames, starting at frameIndex 1 with reversing false. Show
                    // 1; the index falls to 0 and flips to rising at 0. Then show 0, 1, 2; at
                    // index 3 it flips back to falling at index 1. Show 1, and the cycle repeats.
                    // The repeating sequence is 1, 0, 1, 2.
                    if (reversing) {
                        animationImage.setImageResource(frameResources[frameIndex++]);

                        if (frameIndex >= frameResources.length) {
                            reversing = false;
                            frameIndex = Math.max(frameIndex - 2, 0);
                        }
                    } else {
                        animationImage.setImageResource(frameResources[Math.min(frameIndex--, frameResources.length - 1)]);

                        if (frameIndex <= 0) {
                            reversing = true;
                            frameIndex = Math.min(-frameIndex, frameResources.length - 1);
                        }
                    }
                }

                Message message = new Message();
                message.what = 1;
                // Each tick posts the next through the field, so the chain continues until
                // onDetachedFromWindow removes messages with what equal to 1.
                animationHandler.sendMessageDelayed(message, frameDelay);
            }

        }

    }

}
