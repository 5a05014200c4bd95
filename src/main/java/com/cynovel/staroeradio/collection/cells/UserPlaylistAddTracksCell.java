/*
 * Reuses the inflated playlist track row for choosing collection tracks: it adds a playlist mark
 * that starts hidden and shows a CollectionTrack instead of a UserTrack. Because updateContent and
 * getTrackId are overridden, the base row's title, info button and metadata panel all read this
 * track.
 */
package com.cynovel.staroeradio.collection.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.collection.objects.CollectionTrack;

public class UserPlaylistAddTracksCell extends UserPlaylistTracksCell {

    protected ImageView m_existInPlaylistView;

    private CollectionTrack m_collectionTrackObject;

    public UserPlaylistAddTracksCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The base call runs first so the base views are found before this class looks up its own
        // mark.
        super.onFinishInflate();

        m_existInPlaylistView = (ImageView) findViewById(R.id.userPlaylistTracksCellExistInPlaylistView);
        m_existInPlaylistView.setVisibility(INVISIBLE);
    }

    public void setExistInPlaylistState(boolean exist) {
        m_existInPlaylistView.setVisibility(exist ? VISIBLE : INVISIBLE);
    }

    public void setCollectionTrack(CollectionTrack trackObject) {
        m_collectionTrackObject = trackObject;
        updateContent();
    }

    public CollectionTrack collectionTrackObject() {
        return m_collectionTrackObject;
    }

    @Override
    protected void updateContent() {
        m_titleView.setText(m_collectionTrackObject.name());
        m_buttonMetainfo.setVisibility(m_collectionTrackObject.existMetaInfo() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected int getTrackId() {
        // Unlike the base version, which gives 0 when no track is set, this one needs a track to
        // have been set before the metadata panel opens.
        return m_collectionTrackObject.identifier();
    }

}
