package com.cynovel.staroeradio.collection.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.activity.ActivityLauncher;
import com.cynovel.staroeradio.collection.cells.UserPlaylistAddTracksCell;
import com.cynovel.staroeradio.collection.cells.UserPlaylistTracksCell;
import com.cynovel.staroeradio.collection.managers.CollectionTracksManager;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.collection.managers.listeners.CollectionTracksManagerListener;
import com.cynovel.staroeradio.collection.objects.CollectionTrack;
import com.cynovel.staroeradio.misc.ResizableSmartImageButton;
import com.cynovel.util.BugReporter.Log;
import com.cynovel.util.Reachibility;

import java.util.List;

public class UserPlaylistAddTracksActivity extends BasePlaylistActivity implements UserPlaylistTracksCell.UserPlaylistTracksCellListener, IBaseActivity
{
	/**
	 * Static, so every instance shares these IDs, and each onCreate that has an intent overwrites
	 * them with that intent's extras.
	 */
	private static int m_userPlaylistID;
	private static int m_collectionPlaylistID;

	private final String LOG_TAG = "PLAYLIST_ADD_TRACKS_ACTIVITY";
    private final String TAG = "UserPlaylistAddTracksActivity";
	private IBaseActivity.Helper mBaseActivityHelper = new IBaseActivity.Helper(this);

	private ProgressDialog m_activityView;
	private FrameLayout m_internetStatusView;
	private LinearLayout m_internetRequestErrorView;
    private View m_footerView;
	private String m_searchString;

	private CollectionTracksManagerListener m_collectionTracksManagerListener;
	private List<CollectionTrack> m_tracks;

	private int m_scrollFirstVisibleItem;
	private int m_scrollState;
	private int m_scrollVisibleItemCount;
	private int m_scrollTotalItemCount;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.user_playlist_add_tracks_activity);

		Intent intent = getIntent();
		if ((intent != null))
		{
			// Bundle.getInt returns 0 when a key is absent, so a missing extra leaves the ID at 0.
			m_userPlaylistID = intent.getExtras().getInt("playlistID");
			m_collectionPlaylistID = intent.getExtras().getInt("collectionPlaylistID");
		}
		//После нажатия на кнопку поиска
		TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					//Берем поисковую строку
					String str = getSearchField().getText().toString();
					//если запрос отличается, вернем список к началу
					if (!str.equalsIgnoreCase(m_searchString))
					{
						getTracksView().setSelectionAfterHeaderView();
					}
					m_searchString = str;
					// An empty query is stored as null, so the request uses the collection
					// playlist id instead of the search marker.
					if (m_searchString.equalsIgnoreCase(""))
					{
						m_searchString = null;
					}
					// Offset 0 restarts paging from the first track for the new query.
					updateContentData(0, m_collectionPlaylistID, m_searchString);
					InputMethodManager inputMethodManager;
					inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(getSearchField().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					// Moving focus to this layout takes it off the search field after the keyboard
					// is hidden.
					getFocusableLayout().requestFocus();
					return true;
				}
				return false;
			}
		};
		getSearchField().setOnEditorActionListener(editorActionListener);

		ResizableSmartImageButton closeButton = (ResizableSmartImageButton) findViewById(R.id.closeCollectionButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserPlaylistAddTracksActivity.this, ActivityLauncher.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		ResizableSmartImageButton backButton = (ResizableSmartImageButton) findViewById(R.id.backCollectionButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});


		ListView tracksView = getTracksView();
		tracksView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				selectedItemInListView(adapterView, view, position, id);
			}
		});
		tracksView.setOnCreateContextMenuListener(this);

        //Добавляем view для кнопки "Загрузить еще"
        m_footerView = getLayoutInflater().inflate(R.layout.list_view_load_more_footer_view, null, false);

        getFocusableLayout().requestFocus();

		//Дозагрузка песен при скроле до конца
		tracksView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				//если скрол завершен
				if ((scrollState == SCROLL_STATE_IDLE) && (m_scrollFirstVisibleItem > 0))
				{
					//если возможно дозагрузить песни
					if (CollectionTracksManager.sharedManager().canLoadMoreTracks())
					{
						//проверяем, долистали ли до конца
						boolean lastItemIsVisible = m_scrollFirstVisibleItem + m_scrollVisibleItemCount >= m_scrollTotalItemCount;
						//если долистали до конца
						if (lastItemIsVisible)
						{
							//обновляем список песен
							updateContentData(m_tracks.size(), m_collectionPlaylistID, m_searchString);
						}
					}
				}

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// onScrollStateChanged gets no positions, so the latest values are kept here for
				// it to read.
				m_scrollFirstVisibleItem = firstVisibleItem;
				m_scrollVisibleItemCount = visibleItemCount;
				m_scrollTotalItemCount = totalItemCount;
			}
		});
	}

	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume()");

		mBaseActivityHelper.onResume();

		// A fresh listener is registered on each resume and removed in onPause, so manager
		// callbacks only arrive between resume and pause.
		m_collectionTracksManagerListener = new CollectionTracksManagerListener()
		{
			@Override
			public void updateSucceded()
			{
				//если вьюв активен
				if (isActive())
				{
					//обновляем данные
					m_tracks = CollectionTracksManager.sharedManager().receivedTracks();
					updateContent();
				}
			}

			@Override
			public void updateFailed()
			{
				//если вьюв активен
				if (isActive())
				{
					//выключаем лоадер
					hideAllProgressDialogs();

					//показываем ошибку запроса
					showInternetRequestError();
					ListView tracksView = getTracksView();
					EditText searchField = getSearchField();
					tracksView.setVisibility(View.INVISIBLE);
					searchField.setVisibility(View.INVISIBLE);
				}
			}
		};

		//добавляем слушателя
		CollectionTracksManager.sharedManager().addListener(m_collectionTracksManagerListener);

		//пытаемся загрузить список песен
		ListView tracksView = getTracksView();
		EditText searchField = getSearchField();

		//если интернет есть
		if (Reachibility.isInternetConnectionAvailable())
		{
			hideInternetRequestError();
			hideInternetStatusView();
			tracksView.setVisibility(View.VISIBLE);
			searchField.setVisibility(View.VISIBLE);

			//если песни уже были загружены, перезагружаем их все
			if((m_tracks != null) && (m_tracks.size() > 0)){
				// The second argument carries the number of tracks already shown, so the reload
				// restores the same list length after returning to the screen.
				updateContentData(0, m_tracks.size(), m_collectionPlaylistID, getSearchString());
			}else{
				//обновляем данные
				updateContentData(0, m_collectionPlaylistID, getSearchString());
			}
		}
		else//когда сети нет
		{
			showInternetStatusView();
			hideInternetRequestError();
			tracksView.setVisibility(View.INVISIBLE);
			searchField.setVisibility(View.INVISIBLE);
		}
		super.onResume();
	}
	@Override
	public void onDialogShowed() {
		mBaseActivityHelper.onDialogShowed();
	}
	@Override
	public void onDialogHidden() {
		mBaseActivityHelper.onDialogHidden();
	}
	@Override
	public void showDialog(Dialog dialog) {
		mBaseActivityHelper.showDialog(dialog);
	}
	@Override
	public boolean isActive()
	{
		return mBaseActivityHelper.isActive();
	}

	public boolean isInactive() {
		return mBaseActivityHelper.isInactive();
	}

	@Override
	public void onPause()
	{
		Log.i(TAG, "onPause()");

		// Callbacks stop once paused. Nulling the field lets the next onResume create a new
		// listener.
		CollectionTracksManager.sharedManager().removeListener(m_collectionTracksManagerListener);
		m_collectionTracksManagerListener = null;

		// No loader is left on screen while the activity is paused.
		hideAllProgressDialogs();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mBaseActivityHelper.onSaveInstanceState(outState);
	}

	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}

	private void updateContentData()
	{
		updateContentData(0, m_collectionPlaylistID, null);
	}

	/**
	 * When search is non-null, -1 is sent in place of the collection playlist id.
	 */
	private void updateContentData(int offset, int collectionPlaylistID, String search)
	{
		//убираем лишние лоадеры
		hideAllProgressDialogs();

		//показываем свой лоадер
		m_activityView = ProgressDialog.show(this, getString(R.string.label_update_content_view_title), getString(R.string.label_update_content_view_description), true);
		//если ищем новую песню
		int playlistID = search != null ? -1 : collectionPlaylistID;
		//обновляем с учетом поиска
		CollectionTracksManager.sharedManager().update(offset, search, playlistID);
	}

	/**
	 * The same rule applies here: a non-null search replaces the collection playlist id with -1.
	 */
	private void updateContentData(int offset, int limit, int collectionPlaylistID, String search)
	{
		//убираем лишние лоадеры
		hideAllProgressDialogs();

		//показываем свой лоадер
		m_activityView = ProgressDialog.show(this, getString(R.string.label_update_content_view_title), getString(R.string.label_update_content_view_description), true);
		//если ищем новую песню
		int playlistID = search != null ? -1 : collectionPlaylistID;
		//обновляем с учетом поиска
		CollectionTracksManager.sharedManager().update(offset, limit, search, playlistID);
	}

	//получаем список песен
	private ListView getTracksView()
	{
		return (ListView) findViewById(R.id.tracksListView);
	}

	//получаем поисковую строку
	private EditText getSearchField()
	{
		return (EditText) findViewById(R.id.searchField);
	}

	//разметка, забирающая фокус у поисковой строки
	private LinearLayout getFocusableLayout()
	{
		return (LinearLayout) findViewById(R.id.focusableLayout);
	}

	//получаем бэкграунд
	private FrameLayout getListBackgroundView()
	{
		return (FrameLayout) findViewById(R.id.collectionsAddTracksListViewBackground);
	}

	//показываем сообщение о том, что интернет недоступен
	private void showInternetStatusView()
	{
		//берем бэкграунд списка
		FrameLayout listBackgroundView = getListBackgroundView();
		//если он еще не был создан
		if (m_internetStatusView == null)
		{
			//создаем View из разметки
			m_internetStatusView = (FrameLayout) getLayoutInflater().inflate(R.layout.internet_status_view, null, false);
		}
		//проверяем, отображается ли уже internetStatusView на экране
		if (listBackgroundView.findViewById(R.id.internetStatusView) == null) {
			listBackgroundView.addView(m_internetStatusView);//отображаем
		}
	}

	//убираем сообщение о том, что интернет недоступен
	private void hideInternetStatusView()
	{
		FrameLayout listBackgroundView = getListBackgroundView();
		//проверяем, были ли вью создано и отображается ли оно на экране
		if ((m_internetStatusView != null) && (listBackgroundView.findViewById(R.id.internetStatusView) != null))
		{
			listBackgroundView.removeView(m_internetStatusView);
		}
	}

	//показываем ошибку о запросе интернета
	private void showInternetRequestError()
	{
		FrameLayout listBackgroundView = getListBackgroundView();
		//если еще не создавали интернет сообщение
		if (m_internetRequestErrorView == null)
		{
			m_internetRequestErrorView = (LinearLayout) getLayoutInflater().inflate(R.layout.internet_request_error_view, null, false);
			//устанавливаем текст ошибки
			TextView errorLabel = (TextView) m_internetRequestErrorView.findViewById(R.id.internetRequestErrorTextView);
			errorLabel.setText(R.string.user_playlist_add_tracks_activity_request_error_text);
			//на кнопке "Попробовать еще раз" ставим видимость как GONE
            Button retryButton = (Button) m_internetRequestErrorView.findViewById(R.id.internetRequestErrorButton);
			// The retry button is hidden, so its click listener below only runs if the button is
			// made visible again.
			retryButton.setVisibility(View.GONE);
			//при нажатии обновляем список песен
			retryButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					updateContentData(0, m_collectionPlaylistID, getSearchString());
				}
			});
		}
		//если он еще не был добавлен
		if (listBackgroundView.findViewById(R.id.internetRequestErrorView) == null)
		{
			//добавляем его
			listBackgroundView.addView(m_internetRequestErrorView);
		}
	}

	//убираем сообщение об ошибке
	private void hideInternetRequestError()
	{
		FrameLayout listBackgroundView = getListBackgroundView();
		if ((m_internetRequestErrorView != null) && (listBackgroundView.findViewById(R.id.internetRequestErrorView) != null))
		{
			listBackgroundView.removeView(m_internetRequestErrorView);
		}
	}

	//работаем с поиском
	private String getSearchString()
	{
		//берем строку поиска
		String str = getSearchField().getText().toString();
		//если строка поиска не пустая
		if (!str.equalsIgnoreCase(""))
		{
			//тут есть что-то
			return str;
		}
		//если пусто
		return null;
	}

	private void updateContent()
	{
		//скрываем лоадер
		if (isActive()) {
			hideAllProgressDialogs();
		}

		//если песен нет
		if (m_tracks.size() == 0)
		{
			return;
		}

		ListView tracksView = getTracksView();
		EditText searchField = getSearchField();
		//показываем список и поиск
		tracksView.setVisibility(View.VISIBLE);
		searchField.setVisibility(View.VISIBLE);
		//убираем сообщение об ошибке
		hideInternetRequestError();

		//если возможно еще загружать
		if (CollectionTracksManager.sharedManager().canLoadMoreTracks())
		{
			//показываем кнопку "загрузить ешё"
			tracksView.removeFooterView(m_footerView);
			tracksView.addFooterView(m_footerView, null, false);
		}
		else
		{
			//убираем кнопку "загрузить ещё"
			tracksView.removeFooterView(m_footerView);
		}

		//если уже отображаем
		if (tracksView.getAdapter() != null)
		{
			//обновляем список с песнями
			// With a footer the list holds the adapter wrapped, so the change is told to the wrapped one.
			Adapter adapter = tracksView.getAdapter();
			((BaseAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter)).notifyDataSetChanged();
		}
		//если нет
		else
		{
			//добавляем адаптер для списка
			tracksView.setAdapter(new BaseAdapter()
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					//берем переиспользуемую ячейку
					UserPlaylistAddTracksCell cell = (UserPlaylistAddTracksCell) convertView;
					//если нет, создаем новую
					if (cell == null)
					{
						//создаем новую разметку ячейки
						cell = (UserPlaylistAddTracksCell) getLayoutInflater().inflate(R.layout.user_playlist_add_tracks_cell, parent, false);
						// The listener is set only on a newly inflated cell; recycled cells keep
						// the one they already have.
						cell.setListener(UserPlaylistAddTracksActivity.this);
					}
					//устанавливаем позицию ячейки
					cell.setIndex(position);
					//берем песню
					CollectionTrack track = m_tracks.get(position);
					//устанавливаем песню
					cell.setCollectionTrack(track);
					//скрываем метаинформацию
					cell.hideMetaInfo(0);
					//определяем есть ли в плейлисте песня
					boolean contain = UserPlaylistsManager.sharedManager().existTrackInPlaylist(track.identifier(), m_userPlaylistID);
					cell.setExistInPlaylistState(contain);
					//возвращаем ячейку
					return cell;
				}

				@Override
				public int getCount()
				{
					return m_tracks.size();
				}

				@Override
				public boolean areAllItemsEnabled()
				{
					return true;
				}

				@Override
				public Object getItem(int position)
				{
					// Item clicks are resolved by position through m_tracks, so getItem and
					// getItemId are not used for them.
					return null;
				}

				@Override
				public long getItemId(int position)
				{
					return 0;
				}

				@Override
				public boolean isEnabled(int position)
				{
					return true;
				}
			});
		}
	}

	//при выборе ячейки
	private void selectedItemInListView(AdapterView<?> adapterView, View view, int position, long id)
	{
		//получаем трек
		CollectionTrack track = m_tracks.get(position);
		//есть ли такой трек в плейлисте
		boolean contain = UserPlaylistsManager.sharedManager().existTrackInPlaylist(track.identifier(), m_userPlaylistID);
		//если его еще нет
		if (!contain)
		{
			//если не вышло
			if (!UserPlaylistsManager.sharedManager().insertTrackInPlaylist(track, m_userPlaylistID))
			{
				// A failed insert is only logged. The rows are still redrawn, so each cell shows
				// the state the manager reports.
				Log.e(LOG_TAG, "Error inserting track: " + track.identifier());
			}
			updateContent();
		}
		else
		{
			if (!UserPlaylistsManager.sharedManager().deleteTrackFromPlaylist(track.identifier(), m_userPlaylistID))
			{
				Log.e(LOG_TAG, "Error deleting track: " + track.identifier());
			}
			updateContent();
		}
	}

	public void cellCanShowMetainfo(UserPlaylistTracksCell cell)
	{
		//позиция ячейки
		int index = cell.getIndex();
		//прокручиваем список к ячейке
		ListView listView = getTracksView();
		// Scrolls the list so the cell sits at the selected position before its meta info is
		// shown.
		listView.setSelection(index);
	}

	private void hideAllProgressDialogs()
	{
		// The field is cleared only when a showing dialog was dismissed.
		if (m_activityView != null && m_activityView.isShowing())
		{
			m_activityView.dismiss();
			m_activityView = null;
		}
	}
}
