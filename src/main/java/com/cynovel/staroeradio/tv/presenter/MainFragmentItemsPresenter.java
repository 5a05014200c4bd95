/*
 * Builds and fills leanback cells: each cell is inflated from the layout resource given to the
 * constructor and made focusable, then bound by showing the image resource of an ItemCell. Binding
 * reads only imageResource; title, imageUrl, dataItem and type are not read here.
 */
package com.cynovel.staroeradio.tv.presenter;

import android.content.Context;
import androidx.leanback.widget.Presenter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cynovel.staroeradio.R;

public class MainFragmentItemsPresenter extends Presenter {
	private final Context mainContext;
	private int itemLayoutId = 0;

	static public class ItemCell {
		public String title = null;
		public String imageUrl = null;
		public int imageResource = 0;
		public Object dataItem = null;
		public int type = -100;
	}

	// дополняем строки конструктором
	public MainFragmentItemsPresenter (Context mainContext, int layoutId){
		this.mainContext = mainContext;
		this.itemLayoutId = layoutId;




	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent) {
		// Я использую файл XML ресурса для представлений ран
		View cellView = ((AppCompatActivity) mainContext).getLayoutInflater().inflate(this.itemLayoutId, null);
		// Focusable in both modes so remote navigation can land on the cell.
		cellView.setFocusable(true);
		cellView.setFocusableInTouchMode(true);
		return new ViewHolder(cellView);
	}

	@Override
	public void onViewAttachedToWindow(ViewHolder holder) {
		super.onViewAttachedToWindow(holder);

	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Object item) {
		// Items of any other type are skipped, and the view keeps its earlier content.
		if (!(item instanceof  ItemCell)) {
			return;
		}
		ItemCell content = (ItemCell) item;
		View view = viewHolder.view; // in the layout XML

		// restore default image
		View imageView = view.findViewById(R.id.cell_imageview___framelayout);
		imageView.setAlpha(1.0f);

		// The view with this id must be an ImageView, or this cast throws.
		ImageView tvImage = (ImageView) imageView;
		tvImage.setImageResource(content.imageResource);
	}


	@Override
	public void onUnbindViewHolder(Presenter.ViewHolder holder ) {
		// здесь должно быть действие при деактивации ячейки
	}
}
