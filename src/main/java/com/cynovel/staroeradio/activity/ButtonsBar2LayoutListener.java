/*
 * Global-layout listener that, on every layout pass of the tree it is registered on, finds the
 * ButtonsBar2 view in the activity and asks it to lay out again.
 */
package com.cynovel.staroeradio.activity;

import android.view.View;
import android.view.ViewTreeObserver;

import com.cynovel.staroeradio.R;

class ButtonsBar2LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final MainLayerActivity activity;

	ButtonsBar2LayoutListener(MainLayerActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onGlobalLayout() {
		View bar = activity.findViewById(R.id.ButtonsBar2);
		bar.requestLayout(); 
	}

}
