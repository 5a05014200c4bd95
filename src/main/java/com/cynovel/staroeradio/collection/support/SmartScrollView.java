/*
 * ScrollView that stops its parent from intercepting touches, lets a listener veto its own
 * interception, and turns fading edges off. Every intercept check, and every disallow request from
 * a child, asks the parent not to intercept. When ScrollView would intercept but the listener's
 * canHandleTouch returns false, the event is left to the children.
 */
package com.cynovel.staroeradio.collection.support;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SmartScrollView extends ScrollView
{
	private SmartScrollListener m_listener;
	private GestureDetector mGestureDetector;
	
	public interface SmartScrollListener
	{
		public boolean canHandleTouch();
	}
	
	public SmartScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public SmartScrollView(Context context) 
	{
		super(context);
		init();
	}
	
	public void setListener(SmartScrollListener listener)
	{
		m_listener = listener;
	}
	
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		{
			return Math.abs(distanceY) > Math.abs(distanceX); 
		}
	}

	private void init()
	{
		mGestureDetector = new GestureDetector(getContext(), new YScrollDetector());
	    setFadingEdgeLength(0);
	}
	
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) 
	{
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
		// Passes true upward whatever the child asked, so a child that allows interception still
		// leaves the parent blocked.
		getParent().requestDisallowInterceptTouchEvent(true);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		getParent().requestDisallowInterceptTouchEvent(true);
		boolean onInterceptEvent = super.onInterceptTouchEvent(ev);
		Log.d("SR-MetaInfoView", "ScrollView- intercept: " + (onInterceptEvent==true ? "true":"false"));
		
		if(m_listener!=null){
			boolean canHandleTouch = m_listener.canHandleTouch();
			// The only case that changes the answer: ScrollView wants the event but the listener
			// refuses, so false is returned and the children keep it.
			if(onInterceptEvent==true && canHandleTouch!=true)
				return canHandleTouch;
		}
		
		return onInterceptEvent;
	}
}
