/*
 * Renders each sidebar header of the TV browse screen as an icon-and-label view and fades it with
 * focus. The unselected alpha is read from a resource when a holder is created and applied to the
 * new view. onSelectLevelChanged then uses that same value to interpolate up to full opacity.
 */
package com.cynovel.staroeradio.tv;

import android.content.Context;
import android.graphics.Color;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;

public class IconHeaderItemPresenter extends RowHeaderPresenter {

    private float mUnselectedAlpha;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        // A base and parent base of 1 return the fraction as stored, and all holders share this
        // one field.
        mUnselectedAlpha = parent.getResources()
                .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.icon_header_item, null);
        root.setAlpha(mUnselectedAlpha);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        // Expects a ListRow whose header is a CustomHeaderItem; any other item type fails these
        // casts with ClassCastException.
        CustomHeaderItem headerItem = (CustomHeaderItem) ((ListRow) item).getHeaderItem();

        View rootView = holder.view;
        rootView.setFocusable(true);
        ImageView iconView = (ImageView) rootView.findViewById(R.id.header_icon);
        iconView.setImageResource(headerItem.getIcon());
        iconView.setPadding(18,15,15,15);
        TextView titleView = (TextView) rootView.findViewById(R.id.header_label);
        titleView.setLetterSpacing(-0.05f);
        titleView.setTextColor(Color.WHITE);
        titleView.setText(headerItem.getName());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {
    }

    @Override
    protected void onSelectLevelChanged(RowHeaderPresenter.ViewHolder holder) {
        // Linear blend from the unselected alpha at level 0 to 1.0 at level 1. For example, with
        // 0.5 unselected and level 0.5, the alpha is 0.5 + 0.5 × 0.5 = 0.75.
        holder.view.setAlpha(mUnselectedAlpha + holder.getSelectLevel() *
                (1.0f - mUnselectedAlpha));
    }
}
