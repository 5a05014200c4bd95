/*
 * Activity whose only work on creation is to inflate the activity_tv_audiopedia layout, with no
 * further setup of its own.
 */
package com.cynovel.staroeradio.tv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cynovel.staroeradio.R;

public class TVAudiopediaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_audiopedia);

    }
}
