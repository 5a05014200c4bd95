/*
 * Playlist row inflated from layout that looks up its title and count text views when inflation
 * finishes and hands them out to callers to fill.
 */
package com.cynovel.staroeradio.collection.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovel.staroeradio.R;

public class UserPlaylistsCell extends LinearLayout {

    private TextView m_titleView;
    private TextView m_countView;

    /**
     * When the row is built from code, onFinishInflate never runs, so both getters return null.
     */
    public UserPlaylistsCell(Context context) {
        super(context);
    }

    public UserPlaylistsCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        m_titleView = (TextView) findViewById(R.id.titleView);
        m_countView = (TextView) findViewById(R.id.countView);
    }

    public TextView getTitleTextView() {
        return m_titleView;
    }

    public TextView getCountTextView() {
        return m_countView;
    }

}
