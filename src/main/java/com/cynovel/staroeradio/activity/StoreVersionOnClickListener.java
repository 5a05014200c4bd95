/*
 * Dialog click handler that, when the positive button is pressed, saves the version string given
 * at construction as the stored app version in Prefs; any other button leaves the stored version
 * unchanged.
 */
package com.cynovel.staroeradio.activity;

import android.content.DialogInterface;

import com.cynovel.staroeradio.misc.Prefs;

class StoreVersionOnClickListener implements DialogInterface.OnClickListener {
	
	final MainLayerActivity activity;
	final String appVersion;
	
	StoreVersionOnClickListener(MainLayerActivity activity, String appVersion) {
		this.activity = activity;
		this.appVersion = appVersion;
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) 
		{
		case DialogInterface.BUTTON_POSITIVE:
			Prefs.getInstance(activity).setStoredAppVersion(appVersion);
			break;
		}                            
	}



}
