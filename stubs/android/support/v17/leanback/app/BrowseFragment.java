/*
 * Stand-in for the modified copy of leanback's BrowseFragment that the TV code was written against (no
 * registry serves that copy): androidx.leanback's BrowseFragment with the members that only the copy had.
 * The headers list has an adapter of its own, apart from the rows; a header click is handed on with the
 * header's position, a card click with the card's position in its row; mTitleView reaches the search orb.
 */
package android.support.v17.leanback.app;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.R;
import androidx.leanback.app.HeadersFragment;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowPresenter;

import android.support.v17.leanback.widget.OnItemViewClickedListener;

public class BrowseFragment extends androidx.leanback.app.BrowseFragment {

    public interface CustomOnHeaderClickedListener {
        void onClick(ItemBridgeAdapter.ViewHolder viewHolder, int position);
    }

    /** The title view's parts that the copy let subclasses reach. */
    public static class TitleView {
        public View mSearchOrbView;
    }

    protected TitleView mTitleView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleView = new TitleView();
        mTitleView.mSearchOrbView = getTitleView().findViewById(R.id.title_orb);
    }

    /** The headers stand apart from the rows: whichever header is selected, the rows show their first row. */
    public void setHeadersAdapter(ObjectAdapter adapter) {
        getHeadersFragment().setOnHeaderViewSelectedListener(null);
        getHeadersFragment().setAdapter(adapter);
        setSelectedPosition(0);
    }

    public void setOnHeaderCustomClickListener(final CustomOnHeaderClickedListener listener) {
        getHeadersFragment().setOnHeaderClickedListener(new HeadersFragment.OnHeaderClickedListener() {
            @Override
            public void onHeaderClicked(RowHeaderPresenter.ViewHolder viewHolder, Row row) {
                ItemBridgeAdapter.ViewHolder holder = (ItemBridgeAdapter.ViewHolder)
                        getHeadersFragment().getVerticalGridView().findContainingViewHolder(viewHolder.view);
                listener.onClick(holder, holder.getAdapterPosition());
            }
        });
    }

    public void setOnItemViewClickedListener(final OnItemViewClickedListener listener) {
        super.setOnItemViewClickedListener(new androidx.leanback.widget.OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
                ObjectAdapter cards = ((ListRow) row).getAdapter();
                int position = 0;
                while (position < cards.size() && cards.get(position) != item) position++;
                listener.onItemClicked(itemViewHolder, item, rowViewHolder, row, position);
            }
        });
    }
}
