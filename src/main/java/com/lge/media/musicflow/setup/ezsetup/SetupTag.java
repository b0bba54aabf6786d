/*
 * Setup stage labels; each carries a title string resource, used to name back-stack entries.
 */
package com.lge.media.musicflow.setup.ezsetup;

import com.lge.media.musicflow.R;

public enum SetupTag {
    INSTRUCTION(R.string.new_setup_tag_instruction), REGISTRATION(R.string.new_setup_tag_registration);

    public int titleResId;

    SetupTag(int titleResId) {
        this.titleResId = titleResId;
    }
}
