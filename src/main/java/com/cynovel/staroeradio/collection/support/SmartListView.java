/*
 * ListView whose intercept override only defers to ListView, so it behaves exactly like a plain
 * ListView.
 */
package com.cynovel.staroeradio.collection.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SmartListView extends ListView
{
	public SmartListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		return super.onInterceptTouchEvent(ev);
	}

}
