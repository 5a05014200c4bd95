/*
 * A list row inflated from layout, exposing its title and detail text views and switching its
 * background to show whether its item is playing.
 */
package com.cynovel.staroeradio.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cynovel.staroeradio.R;

public class CustomListViewCell extends FrameLayout {
	
	private TextView m_titleView;
	private TextView m_detailView;
	
	public CustomListViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Both views are found only after inflation, so the getters return null until this has
		// run.
		m_titleView = (TextView)findViewById(R.id.titleView);
		m_detailView = (TextView)findViewById(R.id.detailView);
	}

	public TextView getTitleTextView() {
		return m_titleView;
	}

	public TextView getDetailTextView() {
		return m_detailView;
	}
	
	/**
	 * The playing row uses the header background, and every other row uses the plain cell
	 * background.
	 */
	public void markPlaying(boolean isPlaying) {
		if(isPlaying) {
			setBackgroundResource(R.drawable.bg_program_header);
		} else {
			setBackgroundResource(R.drawable.bg_program_cell);
		}
	}
	
}
