/*
 * Pairs a SpeakerType with a mutable checked flag, which starts false until setChecked changes it.
 */
package com.lge.media.musicflow.setup.steps;

public class SetupStepItem {

    public SpeakerType speakerType;
    public boolean checked;

    public SetupStepItem(SpeakerType speakerType) {
        this.speakerType = speakerType;
        this.checked = false;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
