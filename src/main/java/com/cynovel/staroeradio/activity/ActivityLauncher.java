/*
 * Entry activity with no UI of its own. It checks the system UI mode, starts the TV activity on a
 * television or a landscape or portrait main activity otherwise, then finishes so it does not stay
 * in the back stack.
 */
package com.cynovel.staroeradio.activity;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.cynovel.staroeradio.tv.TVMainActivity;

/**
 * Activity which handle app launch and open proper mode
 * 
 */
public class ActivityLauncher extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);

	// Only the television mode type counts; desk, car and other modes fall through to the mobile
	// activities.
	boolean isTelevision = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

	if (isTelevision) {
	    startTvActivity();
	} else {
	    startMobileActivity();
	}

	finish();
    }

    private void startTvActivity() {
	startActivity(new Intent(this, TVMainActivity.class));
    }

    private void startMobileActivity() {
	startActivity(new Intent(
		this,
		(MainLayerActivityView.isTabMode() ? ActivityLandscape.class
			: ActivityPortrait.class)));
    }
}
