/*
 * Main activity locked to portrait; ActivityLauncher picks it when MainLayerActivityView does not
 * report tab mode.
 */
package com.cynovel.staroeradio.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class ActivityPortrait extends MainLayerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
}
