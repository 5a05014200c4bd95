/*
 * Stand-in for the modified copy of leanback's OnItemViewClickedListener that the TV code was written
 * against (no registry serves that copy): androidx.leanback's listener plus the click with the item's
 * position in its row. BrowseFragment (next to this package) hands clicks on to it.
 */
package android.support.v17.leanback.widget;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

public interface OnItemViewClickedListener extends androidx.leanback.widget.OnItemViewClickedListener {

    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row, int position);
}
