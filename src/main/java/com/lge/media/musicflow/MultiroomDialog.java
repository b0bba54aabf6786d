/*
 * An AlertDialog that always opens with the multiroom dialog style.
 */
package com.lge.media.musicflow;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class MultiroomDialog extends AlertDialog {

    public MultiroomDialog(Context context) {
        super(context, R.style.AlertDialog_Multiroom);
    }

}
