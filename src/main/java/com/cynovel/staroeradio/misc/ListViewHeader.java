/*
 * A FrameLayout holding one focusable title TextView that fills it; clearHeaderView empties its
 * text.
 */
package com.cynovel.staroeradio.misc;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ListViewHeader extends FrameLayout {

	public TextView m_titleTextView;
	
	public ListViewHeader(Context context) {
		super(context);
		this.init();
	}

	public void init()
	{
		m_titleTextView = new TextView(getContext());
		m_titleTextView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT ) );
		
		m_titleTextView.setFocusable(true);
		this.addView( m_titleTextView );
	}

	public TextView getTitleTextView()
	{
		return m_titleTextView;
	}

	/**
	 * Clears only the text; the view stays attached.
	 */
	public void clearHeaderView()
	{
		m_titleTextView.setText( null );
	}
}
