/*
 * Shows the tracks of one rubric, or of one year, as a paged list copied from a Realm list.
 * onCreateView reads the arguments, and onViewCreated sets the title, builds the list, wires the
 * back and close buttons, opens Realm, loads the first page and scrolls to the saved position.
 * Each page copies up to DEFAULT_LIMIT tracks from the rubric's Realm list into the adapter and
 * asks the server for the same range through a command. Later changes to that Realm list reach the
 * adapter through one change listener. Scrolling near the end posts a debounced request for the
 * next page, and onDestroyView removes the listener and closes Realm.
 */
package com.cynovel.staroeradio.audiopedia;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.audiopedia.models.AudiopediaTrackModel;
import com.cynovel.staroeradio.audiopedia.models.RubrikRealmModel;
import com.cynovel.staroeradio.network.CommandManager;
import com.cynovel.staroeradio.network.GetTracksByRubrikIdCommand;
import com.cynovel.staroeradio.network.GetTracksByYearCommand;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;

public class FragmentTracksFromRubrickPage extends Fragment
{
	/**
	 * Page size for each local copy and each server request.
	 */
	public static final int DEFAULT_LIMIT = 30;
	/**
	 * Offset of the first page; it is also the scroll position used when the arguments carry none.
	 */
	public static final int DEFAULT_OFFSET = 0;
	/**
	 * Argument keys that onCreateView reads from the fragment's arguments.
	 */
	public static final String PROJECTMODELID = "PROJECTMODELID";
	public static final String RUBRIK_REMOTEID = "RUBRIK_REMOTEID";
	public static final String RUBRIK_MODELID = "RUBRIK_MODELID";
	public static final String RUBRIKNAME = "RUBRIKNAME";
	public static final String RUBRIKYEAR = "RUBRIKYEAR";
	public static final String TRACKS_SCROLLPOSITION = "TRACKS_SCROLLPOSITION";

	/**
	 * Taken from the arguments and applied once, after the first page is in the adapter.
	 */
	int scrollPosition = 0;

	RecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	TracksAdapter adapter;
	View rootView;

	String projectId;
	String rubrikRemoteId; // FOR REQUESTING TO SERVER
	String rubrikModelId;  // FOR BUILDING COLLECTION OF REALMMODELS
	String rubrikName; // FOR DISPLAYING TITLE

	String year;
	Realm realm;
	RubrikRealmModel rubrikModel;
	/**
	 * Kept so that onDestroyView removes the same instance that loadItems registered.
	 */
	OrderedRealmCollectionChangeListener<RealmList<AudiopediaTrackModel>> tracksListener;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// While rubrikModel is null, loadItems does nothing and onDestroyView skips removing the
		// listener.
		rubrikModel = null;

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{

		// getArguments() must be non-null; a missing key gives null, or DEFAULT_OFFSET for the
		// scroll position.
		projectId = getArguments().getString(PROJECTMODELID, null);
		rubrikRemoteId = getArguments().getString(RUBRIK_REMOTEID, null);
		rubrikModelId = getArguments().getString(RUBRIK_MODELID, null);
		rubrikName = getArguments().getString(RUBRIKNAME, null);
		year = getArguments().getString(RUBRIKYEAR, null);
		scrollPosition = getArguments().getInt(TRACKS_SCROLLPOSITION, DEFAULT_OFFSET);

		Log.d(FragmentRubricsFromProjectPage.class.getName(), "projectModelId  " + projectId);
		Log.d(FragmentRubricsFromProjectPage.class.getName(), "rubrikRemoteId  " + rubrikRemoteId);
		Log.d(FragmentRubricsFromProjectPage.class.getName(), "rubrikModelId  " + rubrikModelId);
		Log.d(FragmentRubricsFromProjectPage.class.getName(), "year  " + year);


		rootView = inflater.inflate(R.layout.tracks_fromrubrik_page_layout, null);

		return rootView;
	}

	private void setTitle()
	{
		TextView header = (TextView) rootView.findViewById(R.id.tracks_from_rubriks_page_title);
		header.setText(rubrikName);
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setTitle();
		setUpTracksList();
		// Records the rubrics page as the last page before popping the back stack; any exception
		// from the pop is only printed.
		getView().findViewById(R.id.backCollectionButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				AudiopediaPageHelper.getInstance().setLastPage(AudiopediaPageHelper.LASTPAGE_RUBRICS);
				try
				{
					getActivity().getFragmentManager().popBackStack();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		rootView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
			}
		});

		// Order matters: setUpTracksList must have built the adapter, and getRubrikModel must have
		// opened Realm, before loadItems fills the list; the scroll comes last so the target row
		// exists.
		getRubrikModel();
		loadItems();
		layoutManager.scrollToPosition(scrollPosition);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The listener is removed before the Realm that owns the list is closed.
		if (rubrikModel != null) rubrikModel.tracksList.removeChangeListener(tracksListener);
		realm.close();
	}

	private void getRubrikModel()
	{
		// Each view opens its own Realm instance, matched by the close in onDestroyView.
		realm = Realm.getDefaultInstance();

		// May yield null; loadItems then returns without showing anything.
		rubrikModel = AudiopediaCollectionManager.getInstance()
				.getRubrikRealmModelByModelId(realm, projectId, rubrikModelId);
	}

	/**
	 * Appends tracks[offset, offset + limit), clipped to the list size: offset 30, limit 30 and 45
	 * tracks give endIndex 45 and 15 appended rows. The notify position is offset, so offset is
	 * expected to equal the adapter's current size; an offset past the end appends nothing.
	 */
	private void addTracksToList(int offset, int limit, RealmList<AudiopediaTrackModel> tracks)
	{
		Log.d(getClass().getName(), "fillTracksList");
		int endIndex = offset + limit;
		if (endIndex > tracks.size()) endIndex = tracks.size();
		ArrayList<AudiopediaTrackModel> items = new ArrayList<>();

		for (int i = offset; i < endIndex; i++)
		{
			items.add(tracks.get(i));
		}

		adapter.mItems.addAll(items);

		adapter.notifyItemRangeInserted(offset, items.size());

	}

	private void setUpTracksList()
	{
		recyclerView = (RecyclerView) rootView.findViewById(R.id.tracks_list_recyclerview);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		adapter = new TracksAdapter();
		recyclerView.setAdapter(adapter);

		adapter.setOnItemViewClickListener(new OnItemViewClickListener() {
			@Override
			public void onItemClick(View view, int position)
			{
				Log.d(FragmentProjectsPage.class.getName(),
						"onItemClick position " + String.valueOf(position));
				// position is the index the row was bound with.
				AudiopediaTrackModel item = adapter.mItems.get(position);
				int trackId = (int) item.getModelId();
				// The track's project id and rubrikModelId must both be decimal integer strings,
				// or parseInt throws.
				int trackProjectId = Integer.parseInt(item.getProjectId());

				((AudiopediaActivity) getActivity()).getServiceInstance()
						.playTrackFromAudiopediaPlaylist(trackProjectId, trackId, 0,
								Integer.parseInt(rubrikModelId));

				// Redraws every row so that only this position gets the highlighted background.
				adapter.setItemSelected(position);
			}
		});

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
				int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
				int visiblePositionAmount = lastVisiblePosition - firstVisiblePosition;

				// The first visible row is stored on each scroll so the page can be reopened at
				// the same place.
				AudiopediaPageHelper.getInstance().saveTracksScrollPosition(firstVisiblePosition);

				Log.d(getClass().getName(), "============================== firstVisiblePosition "
						+ String.valueOf(firstVisiblePosition));
				Log.d(getClass().getName(), "============================== lastVisiblePosition "
						+ String.valueOf(lastVisiblePosition));
				Log.d(getClass().getName(), "============================== visibleItemsCount "
						+ String.valueOf(visiblePositionAmount));

				Log.d(getClass().getName(), "============================== adapter.mItems.size "
						+ String.valueOf(adapter.mItems.size()));

				// load the next page shortly before the end of the list is reached
				if (adapter.mItems.size() - lastVisiblePosition < visiblePositionAmount)
				{

					// Next page starts at the current row count. With 30 rows, first visible 20
					// and last visible 27, the span is 7 and 30 - 27 = 3 < 7, so rows from 30 are
					// requested.
					final int offset = adapter.mItems.size();
					final int limit = DEFAULT_LIMIT;
					Log.d(getClass().getName(), "============================== offset " + String.valueOf(offset));
					Log.d(getClass().getName(), "============================== limit " + String.valueOf(limit));
					// Debounce: each qualifying scroll cancels the pending load and posts a new
					// one 200 ms later, so during a fling only the last request runs.
					if (loadMoreRunnable != null)
					{
						mUIHandler.removeCallbacks(loadMoreRunnable);
					}

					loadMoreRunnable = new Runnable() {
						@Override
						public void run()
						{
							loadMoreItems(offset, DEFAULT_LIMIT);
						}
					};

					mUIHandler.postDelayed(loadMoreRunnable, 200);
				}

			}
		});
	}

	/**
	 * The pending delayed page load, if any.
	 */
	Runnable loadMoreRunnable;

	private void loadMoreItems(int offset, int limit)
	{
		loadItems(offset, limit);
	}


	private void loadItems()
	{
		loadItems(DEFAULT_OFFSET, DEFAULT_LIMIT);
	}

	/**
	 * Shows a page from the local Realm list, then asks the server for the same offset and limit.
	 */
	private void loadItems(final int offset, final int limit)
	{

		// Without a rubric model there are no local rows, no listener and no server request.
		if (rubrikModel == null) return;

		addTracksToList(offset, limit, rubrikModel.tracksList);

		// The first page registers the one listener; later pages arrive through it. The view's
		// destruction removes it.
		if (offset == DEFAULT_OFFSET)
		rubrikModel.tracksList.addChangeListener(tracksListener = new OrderedRealmCollectionChangeListener<RealmList<AudiopediaTrackModel>>()
		{
			// Exceptions while updating the adapter are printed, not passed back to Realm.
			@Override
			public void onChange(RealmList<AudiopediaTrackModel> collection,
								 OrderedCollectionChangeSet change)
			{
				int[] insertions = change.getInsertions();
				int[] deletions = change.getDeletions();
				int[] changes = change.getChanges();

				try
				{
					updateTracksList(collection, insertions, deletions, changes);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		});

		// A non-empty remote rubric id is preferred; otherwise a non-empty year is used; with
		// neither, only local rows are shown.
		if (rubrikRemoteId != null && !rubrikRemoteId.equals(""))
		{
			GetTracksByRubrikIdCommand getTracksCommand =
					new GetTracksByRubrikIdCommand(projectId, rubrikModelId,
							rubrikRemoteId, new GetTracksByRubrikIdCommand.
							GetTracksByRubrikIdCommandCallback() {
						// The result code is ignored; new tracks show up only through the Realm
						// change listener.
						@Override
						public void onCommandResulted(int resultCode)
						{
						}
					});

			getTracksCommand.setLimit(limit);
			getTracksCommand.setOffset(offset);

			CommandManager.getInstance().codeToBeExecuted(getTracksCommand);
		}
		else
		{
			if (year != null && !year.equals(""))
			{

				GetTracksByYearCommand getTracksCommand =
						new GetTracksByYearCommand(projectId, year, rubrikModelId,
								new GetTracksByYearCommand.GetTracksByYearCommandCallback() {
							@Override
							public void onCommandResulted(int resultCode)
							{
							}
						});
				getTracksCommand.setLimit(limit);
				getTracksCommand.setOffset(offset);
				CommandManager.getInstance().codeToBeExecuted(getTracksCommand);
			}
		}
	}

	Handler mUiHandler = new Handler();
	/**
	 * Bound to the looper of the thread that constructs the fragment; it runs the delayed page
	 * loads.
	 */
	Handler mUIHandler = new Handler();

	/**
	 * Applies one Realm change set to the adapter in insert, delete, change order.
	 */
	private void updateTracksList(RealmList<AudiopediaTrackModel> tracks,
								  int[] insertions,
								  int[] deletions,
								  int[] changes)
	{

		if (insertions.length > 0)
		{

			// Insertions are treated as one contiguous run from the first index: [30, 31, 32]
			// copies tracks 30 to 32 into the adapter at position 30.
			int insertFromPosition = insertions[0];
			int insertedItemsCount = insertions.length;

			adapter.mItems.addAll(insertFromPosition, tracks.subList(insertFromPosition,
					insertFromPosition + insertedItemsCount));
			adapter.notifyItemRangeInserted(insertFromPosition,
					insertedItemsCount);

		}

		if (deletions.length > 0)
		{
			// From the highest index down, so that each index still names its row.
			for (int i = deletions.length - 1; i >= 0; i--)
			{
				adapter.mItems.remove(deletions[i]);
				adapter.notifyItemRemoved(deletions[i]);
			}
		}

		if (changes.length > 0)
		{
			// Changes are also treated as one contiguous run: [4, 5] refreshes rows 4 and 5.
			int changedFrom = changes[0];
			adapter.notifyItemRangeChanged(changedFrom,
					changes.length);
		}
	}

	public interface OnItemViewClickListener
	{
		void onItemClick(View view, int position);
	}


	/**
	 * mItems is public, and the fragment edits it directly, always followed by a matching notify
	 * call.
	 */
	public static class TracksAdapter extends RecyclerView.Adapter<TracksItemViewHolder>
	{
		public ArrayList<AudiopediaTrackModel> mItems;
		OnItemViewClickListener onItemViewClickListener;
		/**
		 * -100 matches no position, so no row starts highlighted.
		 */
		private int selectedItemIndex = -100;

		public TracksAdapter()
		{
			super();
			mItems = new ArrayList<>();
		}

		@NonNull
		@Override
		public TracksItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			// Inflated without a parent, so the row gets explicit parameters: full width, height
			// wrapping its content.
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.rubrikslist_item, null, false);
			RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
					RecyclerView.LayoutParams.MATCH_PARENT,
					RecyclerView.LayoutParams.WRAP_CONTENT);

			view.setLayoutParams(layoutParams);

			return new TracksItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull final TracksItemViewHolder holder, final int position)
		{
			holder.itemView.setSelected(true);
			AudiopediaTrackModel item = mItems.get(position);
			if (item instanceof AudiopediaTrackModel)
			{
				String trackName = item.getName();
				TextView title = (TextView) holder.itemView.findViewById(R.id.title);
				title.setText(trackName);

			}

			// The click handler passes the position captured at bind time.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (onItemViewClickListener != null)
					{
						onItemViewClickListener.onItemClick(holder.itemView, position);
					}
				}
			});

			// The selected row uses the header background; each other row resets to the cell
			// background, because recycled views keep the old one.
			if (selectedItemIndex == position)
			{
				holder.itemView.setBackgroundResource(R.drawable.bg_program_header);
			}
			else
			{
				holder.itemView.setBackgroundResource(R.drawable.bg_program_cell);
			}

		}

		@Override
		public void onViewAttachedToWindow(@NonNull TracksItemViewHolder holder)
		{
			super.onViewAttachedToWindow(holder);
			// Each row that is attached to the window takes focus.
			holder.itemView.requestFocus();
		}

		@Override
		public int getItemCount()
		{
			return mItems.size();
		}

		public void setOnItemViewClickListener(OnItemViewClickListener listener)
		{
			onItemViewClickListener = listener;
		}

		/**
		 * Rebinds all rows so the old highlight is cleared and the new one drawn.
		 */
		public void setItemSelected(int position)
		{
			selectedItemIndex = position;
			this.notifyDataSetChanged();
		}
	}

	public static class TracksItemViewHolder extends RecyclerView.ViewHolder
	{
		public TracksItemViewHolder(View itemView)
		{
			super(itemView);
			// Clickable so the row's click listener receives taps.
			itemView.setClickable(true);
		}
	}
}
