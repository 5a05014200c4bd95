/*
 * Alpha animation tied to a PlateImageView that leaves the view at the target alpha when it ends:
 * through View.setAlpha from Honeycomb on, and through the view's alphaAnimationEnded before that.
 * Only the three-argument constructor installs that end listener; the XML constructor behaves as a
 * plain AlphaAnimation.
 */
package com.cynovel.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.cynovel.staroeradio.views.PlateImageView;

public class CustomAlphaAnimation extends AlphaAnimation {
    private PlateImageView m_animatedView;

	private float m_fromAlpha = 0.0f;
	private float m_toAlpha = 0.0f;

	public CustomAlphaAnimation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomAlphaAnimation(float fromAlpha, float toAlpha, PlateImageView  animatedView) {
        super(fromAlpha, toAlpha);

		m_fromAlpha = fromAlpha;
		m_toAlpha = toAlpha;
        m_animatedView = animatedView;
		

		// A caller that sets another listener replaces this one, and the end alpha is then no
		// longer applied.
		setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                // Older platforms have no View.setAlpha, so the view keeps the final alpha itself
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    m_animatedView.setAlpha(m_toAlpha);
                } else {
                    m_animatedView.alphaAnimationEnded(m_toAlpha);
                }
			}
		});
	}	
}
