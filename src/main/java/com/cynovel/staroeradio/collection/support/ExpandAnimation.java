package com.cynovel.staroeradio.collection.support;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a view in or out of its vertical LinearLayout by moving its bottom margin from one value
 * to another. Opening (to 0) makes the view visible; closing (to a negative margin) hides it at
 * the end.
 */
public class ExpandAnimation extends Animation {
	private View m_view;
	private LinearLayout.LayoutParams m_layoutParams;
	private int m_fromMargin, m_toMargin;
	
	public ExpandAnimation(View view, int duration, int fromMargin, int toMargin)
	{
		m_view = view;
		m_layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		m_fromMargin = fromMargin;
		m_toMargin = toMargin;
		setDuration(duration);
		if (toMargin >= 0)
			view.setVisibility(View.VISIBLE);
		// A recycled row is closed at once, without waiting for a frame.
		if (duration == 0)
			applyTransformation(1f, null);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		m_layoutParams.bottomMargin = m_fromMargin + (int) ((m_toMargin - m_fromMargin) * interpolatedTime);
		if (interpolatedTime >= 1f && m_toMargin < 0)
			m_view.setVisibility(View.GONE);
		m_view.requestLayout();
	}
}
