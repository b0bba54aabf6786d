package com.lge.media.musicflow.setup.steps;

/**
 * Pairs a speaker type with a checked flag, which starts unchecked.
 */
public class SetupStepItem {

    public SpeakerType step;
    public boolean checked;

    public SetupStepItem(SpeakerType step) {
        this.step = step;
        this.checked = false;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
