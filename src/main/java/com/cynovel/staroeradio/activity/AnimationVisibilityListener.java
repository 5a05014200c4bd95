package com.cynovel.staroeradio.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * ranknum is visible while the animation runs and becomes GONE when it ends, freeing its layout
 * space.
 */
class AnimationVisibilityListener implements Animation.AnimationListener {

	final MainLayerActivity activity;
	
	
	AnimationVisibilityListener(MainLayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		if (activity.ranknum != null) {
			activity.ranknum.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		activity.ranknum.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		if (activity.ranknum != null) {
			activity.ranknum.setVisibility(View.GONE);
		}
	}
	
}
