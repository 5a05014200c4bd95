/*
 * Builds, entirely in code, a fixed-height list row for picking a collection track: a background
 * image, a mark for tracks already in the playlist, the track name in up to two lines, and an info
 * button. setCollectionTrack stores the track and refreshes the name and the button. A tap on the
 * button is passed to the listener together with this cell.
 */
package com.cynovel.staroeradio.collection.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.collection.objects.CollectionTrack;
import com.cynovel.staroeradio.misc.SmartImageButton;

public class AddTracksCell extends FrameLayout {

    /**
     * Receives info-button taps; the cell passes itself so the listener can read
     * collectionTrackObject from it.
     */
    public interface AddTracksCellListener {
        void cellCanShowMetainfo(AddTracksCell cell);
    }

    private ImageView m_existInPlaylistImageView;
    private TextView m_nameTextView;
    private SmartImageButton m_metainfoButton;

    private CollectionTrack m_trackObject;
    private AddTracksCellListener m_listener = null;

    public AddTracksCell(Context context) {
        super(context);
        init();
    }

    /**
     * The track must not be null, since updateContent reads its name and metadata flag at once.
     */
    public void setCollectionTrack(CollectionTrack trackObject) {
        m_trackObject = trackObject;
        updateContent();
    }

    public void setExistInPlaylistState(boolean exist) {
        // INVISIBLE, unlike GONE, keeps the mark's space, so names line up whether or not a track
        // is already in the playlist.
        m_existInPlaylistImageView.setVisibility(exist ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns the button itself and changes nothing on screen; tap handling still goes through the
     * listener.
     */
    public SmartImageButton showMetainfoButton() {
        return m_metainfoButton;
    }

    public CollectionTrack collectionTrackObject() {
        return m_trackObject;
    }

    public void setListener(AddTracksCellListener listener) {
        m_listener = listener;
    }

    /**
     * Runs once from the constructor, so every view field is set before any setter can be called.
     */
    protected void init() {

        ImageView backgroundImageView = new ImageView(getContext());
        backgroundImageView.setImageResource(R.drawable.bg_program_cell);
        backgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // 54 is in raw pixels, not scaled for density, and the row layout added next uses the same
        // height so the two overlap exactly.
        backgroundImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 54));
        addView(backgroundImageView);

        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 54));
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(rootLayout);

        m_existInPlaylistImageView = new ImageView(getContext());
        m_existInPlaylistImageView.setImageResource(R.drawable.collections_exist_in_playlist);
        m_existInPlaylistImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams playlistLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playlistLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        m_existInPlaylistImageView.setLayoutParams(playlistLayoutParams);
        m_existInPlaylistImageView.setPadding(5, 0, 5, 0);
        rootLayout.addView(m_existInPlaylistImageView);

        FrameLayout middleLayout = new FrameLayout(getContext());
        // Zero width with weight 0.7 makes the name column take the room left after the mark and
        // the button, which keep their natural widths; as the only weighted child it gets all of
        // that room.
        LinearLayout.LayoutParams middleLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        middleLayoutParams.weight = 0.7f;
        middleLayout.setLayoutParams(middleLayoutParams);
        rootLayout.addView(middleLayout);

        m_nameTextView = new TextView(getContext());
        m_nameTextView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_nameTextView.setGravity(Gravity.CENTER_VERTICAL);
        m_nameTextView.setMaxLines(2);
        m_nameTextView.setTextColor(Color.WHITE);
        middleLayout.addView(m_nameTextView);

        LinearLayout.LayoutParams metainfoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        metainfoLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        m_metainfoButton = new SmartImageButton(getContext());
        m_metainfoButton.setLayoutParams(metainfoLayoutParams);
        m_metainfoButton.setUnpressedImageResource(R.drawable.collections_btn_info);
        m_metainfoButton.setPressedImageResource(R.drawable.collections_btn_info_selected);
        // Not focusable, so the button does not take focus away from the row, and a list holding
        // the row can still handle taps on the rest of it.
        m_metainfoButton.setFocusable(false);
        m_metainfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on the info button are ignored.
                if(m_listener != null)
                    m_listener.cellCanShowMetainfo(AddTracksCell.this);
            }
        });
        rootLayout.addView(m_metainfoButton);

    }

    protected void updateContent() {
        m_nameTextView.setText(m_trackObject.name());
        // INVISIBLE keeps the button's space, so the name column has the same width for tracks
        // with and without metadata.
        m_metainfoButton.setVisibility(m_trackObject.existMetaInfo() ? View.VISIBLE : View.INVISIBLE);
    }

}
