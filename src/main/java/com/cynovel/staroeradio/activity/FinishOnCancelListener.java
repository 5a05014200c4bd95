/*
 * Cancel handler that finishes the given activity when the dialog it is attached to is cancelled,
 * for example with the back button.
 */
package com.cynovel.staroeradio.activity;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {

	final MainLayerActivity activity;
	
	FinishOnCancelListener(MainLayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
	
}
