/*
 * Radio button that drops its own view-clicked accessibility events and passes every other event
 * type to the superclass unchanged.
 */
package com.lge.media.musicflow.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;

public class CustomRadioButton extends AppCompatRadioButton {
    public CustomRadioButton(Context context) {
        super(context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (eventType != AccessibilityEvent.TYPE_VIEW_CLICKED) {
            super.sendAccessibilityEvent(eventType);
        }
    }
}
