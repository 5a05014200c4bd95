/*
 * ViewPager whose touch interception depends on a listener, and which records whether a touch
 * gesture is in progress. When the listener says the page can scroll, each event goes to a
 * GestureDetector. Mostly vertical scrolls get ViewPager's usual interception decision, and any
 * other event is claimed by the pager outright. With no listener, or one that refuses, the stock
 * ViewPager behavior applies.
 */
package com.cynovel.staroeradio.collection.support;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class PreviewPager extends ViewPager
{
	private PreviewPagerListener m_listener;
	public boolean m_disallow = true;
	private GestureDetector mGestureDetector;
	/**
	 * True from a down or move event seen in onTouchEvent until the matching up or cancel; read
	 * through isActive().
	 */
	private boolean m_active;
	
	public PreviewPager(Context context)
	{
		super(context);
		mGestureDetector = new GestureDetector(getContext(), new YScrollDetector());
	}
	
	public PreviewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mGestureDetector = new GestureDetector(getContext(), new YScrollDetector());
	}
	
	public boolean isActive()
	{
		return m_active;
	}
	
	public void setListener(PreviewPagerListener listener)
	{
		m_listener = listener;
	}
	
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		{
			// The distances are the change since the previous scroll event, so dx 3 and dy -10
			// count as vertical and give true.
			return Math.abs(distanceY) > Math.abs(distanceX); 
		}
	}
	
	public interface PreviewPagerListener
	{
		public boolean canScrollPage();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		if (isEnabled()) {
            try {
            	boolean leaveToPager = true;
            	if(m_listener!=null && m_listener.canScrollPage()){
            		leaveToPager = mGestureDetector.onTouchEvent(ev);
            	}
            	// A false here means the detector did not report a vertical scroll, so the pager
            	// intercepts and its children stop receiving the gesture.
            	if(leaveToPager)
            		return super.onInterceptTouchEvent(ev);
            	else
            		return true;
            	
            } catch (Exception e) {
                    // Any exception falls through to returning false, which leaves the event with
                    // the children.
                    e.printStackTrace();
            }
		}
        return false;
	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		
		if (isEnabled()) {
	        try {
	        	// ViewPager's own result is what gets returned; the switch below only updates
	        	// m_active.
	        	boolean handled = super.onTouchEvent(ev);
	        	Log.d("SR-MetaInfoView", "PreviewPager- touch: " + handled);
		        // Masking strips the pointer index bits from the action code.
		        switch(ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					m_active = true;
					break;
				case MotionEvent.ACTION_MOVE:
					m_active = true;
					break;
				case MotionEvent.ACTION_CANCEL:
					m_active = false;
					break;
				case MotionEvent.ACTION_UP: 
					m_active = false;
					break;
		        }

	        	return handled;
	        } catch (Exception e) {
	                e.printStackTrace();
	        }
		}
	    return false;
	}

}
