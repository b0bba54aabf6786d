/*
 * Adds to SwitchCompat a way to set the checked state with the thumb jumping to its end position
 * instead of sliding. Two private SwitchCompat methods are looked up by reflection at
 * construction, and setCheckedAnimated calls them after setChecked. When either lookup failed, it
 * falls back to plain setChecked behaviour.
 */
package com.lge.media.musicflow.widget;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SwitchCompatFix extends SwitchCompat {

    private Method cancelAnimatorMethod = null;
    private Method setThumbPositionMethod = null;

    public SwitchCompatFix(Context context) {
        super(context);
        loadMethods();
    }

    public SwitchCompatFix(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMethods();
    }

    private void loadMethods() {
        try {
            cancelAnimatorMethod = SwitchCompat.class.getDeclaredMethod("cancelPositionAnimator");
            setThumbPositionMethod = SwitchCompat.class.getDeclaredMethod("setThumbPosition", float.class);
            cancelAnimatorMethod.setAccessible(true);
            setThumbPositionMethod.setAccessible(true);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void setCheckedAnimated(boolean checked, boolean forceAnim) {
        super.setChecked(checked);
        // With forceAnim true the method stops after setChecked, leaving whatever animation
        // SwitchCompat started.
        if (forceAnim) {
            return;
        }
        // The state is read back from isChecked, so the thumb goes to the state actually applied.
        boolean checkedstate = isChecked();
        try {
            if (cancelAnimatorMethod != null && setThumbPositionMethod != null) {
                // Stop the running animation and move the thumb straight to its end position
                cancelAnimatorMethod.invoke(this);
                float pos = checkedstate ? 1.0f : 0.0f;
                setThumbPositionMethod.invoke(this, pos);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
