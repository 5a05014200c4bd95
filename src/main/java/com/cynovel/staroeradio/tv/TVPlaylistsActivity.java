/*
 * Shows the playlists screen by inflating its layout when created, with no other behavior.
 */
package com.cynovel.staroeradio.tv;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cynovel.staroeradio.R;

public class TVPlaylistsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tv_playlists);
	}
}
