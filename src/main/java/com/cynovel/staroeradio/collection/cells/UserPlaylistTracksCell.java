/*
 * Playlist track row inflated from layout: a title, an info button, and a metadata panel beneath
 * them that slides open and shut. Tapping the button while the panel is GONE tells the listener
 * and starts the open animation; any other visibility starts the close animation. Opening and
 * closing are both driven through the panel's bottom margin by ExpandAnimation. Subclasses change
 * which track is shown by overriding updateContent and getTrackId.
 */
package com.cynovel.staroeradio.collection.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.collection.objects.UserTrack;
import com.cynovel.staroeradio.collection.support.ExpandAnimation;
import com.cynovel.staroeradio.collection.views.MetaInfoView;
import com.cynovel.staroeradio.misc.ResizableSmartImageButton;
import com.cynovel.staroeradio.views.EllipsizingTextView;

public class UserPlaylistTracksCell extends FrameLayout implements View.OnClickListener {

    public interface UserPlaylistTracksCellListener {
        void cellCanShowMetainfo(UserPlaylistTracksCell cell);
    }

    /**
     * Protected so subclasses can fill them from a different track type.
     */
    protected EllipsizingTextView m_titleView;
    protected ResizableSmartImageButton m_buttonMetainfo;

    private FrameLayout m_metainfoViewBackground;
    private MetaInfoView m_metainfoView;

    private UserTrack m_trackObject;
    /**
     * Row position stored for the list that owns the cell; the cell itself never reads it.
     */
    private int m_indexInListView;
    private UserPlaylistTracksCellListener m_listener = null;

    public UserPlaylistTracksCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        m_titleView = (EllipsizingTextView) findViewById(R.id.userPlaylistTracksCellTitleView);
        m_buttonMetainfo = (ResizableSmartImageButton) findViewById(R.id.userPlaylistTracksCellButtonMetainfo);
        m_buttonMetainfo.setOnClickListener(this);
        m_buttonMetainfo.setFocusable(false);
        m_metainfoViewBackground = (FrameLayout) findViewById(R.id.userPlaylistTracksCellMetainfoViewBackground);
        m_metainfoView = (MetaInfoView) findViewById(R.id.userPlaylistTracksCellMetainfoView);

    }

    /**
     * A null track keeps the previous track object but hides the info button.
     */
    public void setTrack(UserTrack userTrack) {
        if (userTrack != null) {
            m_trackObject = userTrack;
            updateContent();
        } else {
            m_buttonMetainfo.setVisibility(INVISIBLE);
        }
    }

    public ResizableSmartImageButton showMetainfoButton() {
        return m_buttonMetainfo;
    }

    public UserTrack trackObject() {
        return m_trackObject;
    }

    public void setListener(UserPlaylistTracksCellListener listener) {
        m_listener = listener;
    }

    public void markPlayed(boolean played) {
        if (played)
            setBackgroundResource(R.drawable.bg_program_header);
        else
            setBackgroundResource(R.drawable.bg_program_cell);
    }

    public void showMetaInfo(int animationDuration) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)m_metainfoViewBackground.getLayoutParams();
        // Opens only when the margin is negative and the panel is not VISIBLE; any other state
        // makes the call do nothing.
        if (layoutParams.bottomMargin < 0 && (m_metainfoViewBackground.getVisibility() != VISIBLE)) {
            int startMargin = layoutParams.bottomMargin;
            // prepareToShow runs before the slide and setTrackId only after it ends, both with
            // getTrackId, so a subclass override decides which track the panel shows.
            m_metainfoView.prepareToShow(getTrackId());
            ExpandAnimation animation = new ExpandAnimation(m_metainfoViewBackground, animationDuration, startMargin, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_metainfoView.setTrackId(getTrackId());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            m_metainfoViewBackground.startAnimation(animation);
        }
    }

    public void hideMetaInfo(int animationDuration) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)m_metainfoViewBackground.getLayoutParams();
        // Closes only when fully open, meaning VISIBLE with a zero margin. The end margin is minus
        // the panel height, so a 120 px panel ends at -120, the kind of negative margin
        // showMetaInfo opens from.
        if ((m_metainfoViewBackground.getVisibility() == VISIBLE) && layoutParams.bottomMargin == 0) {
            int endMargin = -m_metainfoViewBackground.getHeight();
            ExpandAnimation animation = new ExpandAnimation(m_metainfoViewBackground, animationDuration, 0, endMargin);
            m_metainfoViewBackground.startAnimation(animation);
        }
    }

    public void setIndex(int index) {
        m_indexInListView = index;
    }

    public int getIndex() {
        return m_indexInListView;
    }

    protected int getTrackId() {
        if (m_trackObject != null)
            return m_trackObject.identifier();
        // 0 is returned when no track has been set.
        return 0;
    }

    protected void updateContent() {
        m_titleView.setText(m_trackObject.name());
        m_buttonMetainfo.setVisibility(m_trackObject.existMetaInfo() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {

        // The button is the only view given this listener, but the id check keeps taps from other
        // views from doing anything.
        if (view.getId() == R.id.userPlaylistTracksCellButtonMetainfo) {

            // Only GONE counts as closed here; any other visibility goes to hideMetaInfo, which
            // acts only when the panel is fully open.
            if (m_metainfoViewBackground.getVisibility() == GONE) {
                if(m_listener != null)
                    m_listener.cellCanShowMetainfo(this);
                // The listener is told before the animation starts; 500 is the duration passed to
                // the animation.
                showMetaInfo(500);
            } else {
                hideMetaInfo(500);
            }

        }

    }

}
