/*
 * Shows the pressed or unpressed drawable as the image content rather than the background, while
 * the touch and sticky logic stays in SmartImageButton.
 */
package com.cynovel.staroeradio.misc;

import android.content.Context;
import android.util.AttributeSet;

public class ResizableSmartImageButton extends SmartImageButton{

	public ResizableSmartImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizableSmartImageButton(Context context) {
		super(context);
	}
	
	
	public void setSelected(boolean selected) {
		m_selected = selected;
		if (selected) {
			setImageResource(m_pressedResourceID);
		} else {
			setImageResource(m_unpressedResourceID);
		}
	}
}
