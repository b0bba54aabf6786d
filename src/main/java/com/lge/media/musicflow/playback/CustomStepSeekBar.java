/*
 * Seek bar where a tap far from the current progress nudges it by a fixed step toward the tap
 * instead of jumping there; touches near the thumb act as on a normal seek bar. onTouchEvent
 * decides on ACTION_DOWN whether a gesture is a step tap and keeps that in dragging until up or
 * cancel. The listener given to setOnSeekBarChangeListener is also kept, so stepProgress can
 * report the change. A StepChangeListener additionally learns the direction of each step.
 */
package com.lge.media.musicflow.playback;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class CustomStepSeekBar extends AppCompatSeekBar {

    /**
     * Fraction of max that a down touch must lie from the progress to count as a step tap; with
     * max 100 that is 10 units.
     */
    private static float dragThreshold;

    static {
        CustomStepSeekBar.dragThreshold = 0.1f;
    }

    /**
     * Amount added or subtracted per step tap: 2 unless setStep changes it.
     */
    private int step;
    private SeekBar.OnSeekBarChangeListener stepListener;
    /**
     * True from a far ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, the
     * superclass sees none of the gesture's events.
     */
    private boolean dragging;

    public CustomStepSeekBar(final Context context) {
        super(context);
        this.step = 2;
    }

    public CustomStepSeekBar(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        this.step = 2;
    }

    private void stepProgress(final float delta) {
        // Any positive delta steps up, and zero or a negative delta steps down. setProgress clamps
        // to the range, so progress 99 of max 100 plus step 2 gives 100.
        this.setProgress((delta > 0.0f) ? (this.getProgress() + this.step) : (this.getProgress() - this.step));
        if (this.stepListener != null) {
            // onProgressChanged is sent with fromUser true and the clamped progress. It is skipped
            // when step is 0, while onStepUp or onStepDown still fire.
            if (this.step != 0) {
                this.stepListener.onProgressChanged(this, this.getProgress(), true);
            }
            final SeekBar.OnSeekBarChangeListener stepListener = this.stepListener;
            if (stepListener instanceof CustomStepSeekBar.StepChangeListener) {
                final CustomStepSeekBar.StepChangeListener stepChangeListener = (CustomStepSeekBar.StepChangeListener) stepListener;
                if (delta > 0.0f) {
                    stepChangeListener.onStepUp(this);
                } else {
                    stepChangeListener.onStepDown(this);
                }
            }
        }
    }

    // A touch far from the current progress moves it by one step instead of jumping there.
    @Override
    public boolean onTouchEvent(final MotionEvent touchEvent) {
        // Touch x is mapped to a fraction of the track between the paddings and then to a progress
        // value. With padding 10, width 220 and max 100, x 110 gives 100/200 = 0.5, so
        // touchProgress is 50 and delta is 50 minus the current progress.
        final float fraction = ((int) touchEvent.getX() - this.getPaddingLeft()) / (float) (this.getWidth() - this.getPaddingLeft() - this.getPaddingRight());
        final float max = this.getMax();
        final float touchProgress = fraction * max + 0.0f;
        final float delta = touchProgress - this.getProgress();
        final int action = touchEvent.getAction();
        boolean result = false;
        boolean handled = true;
        switch (action) {
            // Other actions, such as pointer events, are not handled and return false.
            default: {
                return result;
            }
            case MotionEvent.ACTION_DOWN: {
                result = handled;
                // With max 100, progress 20 and a touch at 50, the distance is 30, above 10. The
                // gesture becomes a step tap, and the down is consumed without moving the thumb.
                if (Math.abs(touchProgress - this.getProgress()) > CustomStepSeekBar.dragThreshold * max) {
                    this.dragging = true;
                    return result;
                }
                return super.onTouchEvent(touchEvent);
            }
            case MotionEvent.ACTION_UP: {
                if (this.dragging) {
                    // The step direction comes from where the finger lifts, not from where it went
                    // down.
                    this.stepProgress(delta);
                } else {
                    handled = super.onTouchEvent(touchEvent);
                }
                this.dragging = false;
                return handled;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled step gesture ends with no step; otherwise the superclass handles the
                // cancel and its answer is returned.
                if (!this.dragging && !super.onTouchEvent(touchEvent)) {
                    handled = false;
                }
                this.dragging = false;
                return handled;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves during a step gesture are swallowed, so the thumb does not follow the
                // finger.
                if (this.dragging || super.onTouchEvent(touchEvent)) {
                    result = true;
                    return result;
                }
                return result;
            }
        }
    }

    @Override
    public void setOnSeekBarChangeListener(final SeekBar.OnSeekBarChangeListener stepListener) {
        super.setOnSeekBarChangeListener(stepListener);
        // Kept in its own field so stepProgress can call the listener directly.
        this.stepListener = stepListener;
    }

    public void setStep(final int step) {
        this.step = step;
    }

    /**
     * Implement this instead of the plain listener to also learn the direction of each step tap.
     */
    public interface StepChangeListener extends SeekBar.OnSeekBarChangeListener {
        void onStepUp(final CustomStepSeekBar seekBar);

        void onStepDown(final CustomStepSeekBar seekBar);
    }
}
