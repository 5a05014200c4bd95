/*
 * Base for playlist screens that ignores service-connection readiness and ends the screen when
 * Back is pressed.
 */
package com.cynovel.staroeradio.collection.activities;

import android.os.Bundle;

import com.cynovel.staroeradio.BaseActivity;

public class BasePlaylistActivity extends BaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onServiceConnectedReady() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishing after the superclass handling makes sure the activity closes whatever
        // BaseActivity does on Back.
        this.finish();
    }
}
