/*
 * A list row built in code: a FrameLayout holding a title TextView and, in one style, a detail
 * TextView. Each constructor stores a style and calls init, which builds the views for that style.
 * Callers fill the text views through the getters.
 */
package com.cynovel.staroeradio.misc;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListViewCell extends FrameLayout {
	
	protected TextView m_titleTextView;
	protected  TextView m_detailedTextView;

	/**
	 * Only Default and Value1 build views; with Subtitle, init builds nothing and both getters
	 * return null.
	 */
	public enum ListViewCellStyle {
	
		ListViewCellStyleDefault,
		ListViewCellStyleSubtitle,
		ListViewCellStyleValue1,
	};
	
	ListViewCellStyle m_style;
	
	public ListViewCell(Context context) {
		super(context);
		this.m_style = ListViewCellStyle.ListViewCellStyleDefault;
		this.init();
	}
	
	public ListViewCell(Context context, ListViewCellStyle style) {
		super(context);
		m_style = style;
		this.init();
	}
	
	public TextView getTitleTextView()
	{
		return m_titleTextView;
	}
	
	public TextView getDetailedTextView()
	{
		return m_detailedTextView;
	}
	
	/**
	 * A single title view fills the cell; the detail view stays null.
	 */
	public void initDefaultLayout()
	{
		m_titleTextView = new TextView(getContext());
		m_titleTextView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT) );
		this.addView(m_titleTextView);
	}

	/**
	 * A horizontal row with the detail view first and the title second. Each sits in its own
	 * FrameLayout with 5-pixel side padding, so the two texts never touch.
	 */
	public void initValue1Layout()
	{
		FrameLayout wrapper;
		
		LinearLayout layout = new LinearLayout( getContext() );
		layout.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT ) );
		layout.setOrientation( LinearLayout.HORIZONTAL );
		
		this.addView( layout );
		
		m_detailedTextView = new TextView( getContext() );
		m_detailedTextView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT ) ); 
		
		wrapper = new FrameLayout( getContext() );
		wrapper.setPadding( 5, 0, 5, 0 );
		wrapper.setLayoutParams( new FrameLayout.LayoutParams(  FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT ) ); 
		
		wrapper.addView( m_detailedTextView );
		layout.addView( wrapper );

		m_titleTextView = new TextView( getContext() );
		m_titleTextView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT ) ); 
		
		wrapper = new FrameLayout( getContext() );
		wrapper.setPadding( 5, 0, 5, 0 );
		wrapper.setLayoutParams(new FrameLayout.LayoutParams(  FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT ) ); 
		
		wrapper.addView( m_titleTextView );
		layout.addView( wrapper );

	}

	/**
	 * Called from each constructor; calling it again adds a second set of views.
	 */
	public void init()
	{
		switch (m_style)
		{
			case ListViewCellStyleDefault:
			{
				this.initDefaultLayout();
			} break;
			case ListViewCellStyleValue1:
			{
				this.initValue1Layout();
			} break;
		}
	}
}
