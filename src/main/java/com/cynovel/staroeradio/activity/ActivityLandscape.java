/*
 * Main activity locked to landscape; ActivityLauncher picks it when MainLayerActivityView reports
 * tab mode.
 */
package com.cynovel.staroeradio.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class ActivityLandscape extends MainLayerActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

}
