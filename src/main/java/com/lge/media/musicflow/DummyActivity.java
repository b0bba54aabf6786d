/*
 * Activity that closes itself right after creation, passing through the base onCreate without
 * showing any content.
 */
package com.lge.media.musicflow;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class DummyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
