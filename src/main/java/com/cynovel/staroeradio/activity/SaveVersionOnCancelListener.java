package com.cynovel.staroeradio.activity;

import android.content.DialogInterface;

import com.cynovel.staroeradio.misc.Prefs;

/**
 * Cancelling stores the app version just as confirming does, and then shows the interstitial.
 */
class SaveVersionOnCancelListener implements DialogInterface.OnCancelListener {

	final MainLayerActivity activity;
	final String appVersion;
	
	SaveVersionOnCancelListener(MainLayerActivity activity, String appVersion) {
		this.activity = activity;
		this.appVersion = appVersion;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		Prefs.getInstance(activity).setStoredAppVersion(appVersion);
		activity.showInterstitial();
		
	}
}
