/*
 * Dialog click handler that passes the user's answer on to an ErrorReporter: the positive button
 * calls processReports with 1, the negative button with 0.
 */
package com.cynovel.staroeradio.activity;

import android.content.DialogInterface;

import com.cynovel.util.BugReporter.ErrorReporter;

class ErrorReportDialogListener implements DialogInterface.OnClickListener {
	
	final MainLayerActivity activity;
	final ErrorReporter reporter;
	
	ErrorReportDialogListener(MainLayerActivity activity, ErrorReporter reporter) {
		this.activity = activity;
		this.reporter = reporter;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other value of which, such as the neutral button, matches no case and does nothing.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			reporter.processReports(1);
			
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			reporter.processReports(0);
			
			break;
		}
		
	}
	
}
