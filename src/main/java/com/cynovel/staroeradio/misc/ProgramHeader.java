package com.cynovel.staroeradio.misc;

import android.content.Context;

import com.cynovel.staroeradio.R;

/**
 * The day header of the program parade: a ListViewHeader on the header background.
 */
public class ProgramHeader extends ListViewHeader {

	public ProgramHeader(Context context) {
		super(context);
		setBackgroundResource(R.drawable.bg_program_header);
	}
}
