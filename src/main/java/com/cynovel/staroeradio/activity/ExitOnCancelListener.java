package com.cynovel.staroeradio.activity;

import android.content.DialogInterface;

/**
 * When the dialog is cancelled, finishes the activity held by the MainLayerActivity$1 parent.
 */
class ExitOnCancelListener implements DialogInterface.OnCancelListener {

	final MainLayerActivity$1 parent;
	
	ExitOnCancelListener(MainLayerActivity$1 parent) {
		this.parent = parent;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		parent.activity.finish();	
	}
	
}
