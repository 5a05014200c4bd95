/*
 * Shows the tracks of one user playlist and lets the user search them, shuffle them, rename the
 * playlist, delete tracks and start playback of a tapped track. onResume calls updateContentData,
 * which shows a progress dialog, closes the old cursor and starts UpdateTask. That task queries
 * the cursor off the main thread, and its onPostExecute hands the cursor to updateSucceded, which
 * stores it and calls updateContent to build or refresh the list adapter. The adapter, the tap
 * handler and the context menu all read the shared m_tracksCursor. A broadcast receiver registered
 * between onStart and onStop reloads the list when the playing track changes.
 */
package com.cynovel.staroeradio.collection.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.cells.UserPlaylistTracksCell;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.collection.objects.UserPlaylist;
import com.cynovel.staroeradio.collection.objects.UserTrack;
import com.cynovel.staroeradio.collection.support.SmartListView;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.misc.ResizableSmartImageButton;
import com.cynovel.staroeradio.service.managers.CollectionPlaybackManager;
import com.cynovel.util.BugReporter.Log;

import java.util.concurrent.RejectedExecutionException;

public class UserPlaylistTracksActivity extends BasePlaylistActivity implements View.OnClickListener, UserPlaylistTracksCell.UserPlaylistTracksCellListener, IBaseActivity
{
    /**
     * Static, so it is shared by every instance of this screen and starts at 0. onCreate
     * overwrites it only when the launching intent carries extras, so otherwise it keeps the id
     * left by an earlier instance.
     */
    private static int m_playlistID;
    private final String LOG_TAG = "PLAYLIST_TRACKS_ACTIVITY";
    private final String TAG = "UserPlaylistTracksActivity";
    /**
     * Owned by this activity: closed before each reload and in onDestroy. The adapter and
     * getTrackFromCursor read it on every access.
     */
    private Cursor m_tracksCursor;

    private ResizableSmartImageButton m_barShuffleButton;
    private ProgressDialog m_activityView;
    private ProgressDialog m_shuffleProgressView;

    /**
     * When true, the editable bar is hidden, the separate system shuffle button is shown, renaming
     * is disabled and no context menu is offered.
     */
    private boolean m_isSystemPlaylist;
    
    /**
     * Filter used by the last reload. updateContentData compares the new filter against it to
     * decide whether the list should jump to the top.
     */
    private String m_filterString;

    /**
     * True when this screen shows the playlist Prefs records as current. It is set in onCreate and
     * set again on a track tap. It enables the played-track highlight, the lookup of the played
     * index and the broadcast-driven reload.
     */
    private boolean m_isPlayedCurrentPlaylist = false;
    /**
     * -1 means no index is known. UpdateTask sets it only for the current playlist, and
     * updateContent uses it only when the adapter is first created.
     */
    private int m_playedTrackIndex = -1;
    private boolean m_needScrollToTop = false;

    /**
     * Captures the playlist id and filter in its constructor, so later changes to the activity
     * fields do not affect a run already started.
     */
    class UpdateTask extends AsyncTask<Void, Void, Long>
    {
        private int m_playlistId;
        private String m_filterString;
        private Cursor m_cursor;

        public UpdateTask(int playlistId, String filterString)
        {
            m_playlistId = playlistId;
            m_filterString = filterString;
        }

        @Override
        protected Long doInBackground(Void... voids)
        {
            // Runs off the main thread. A null filter comes from getFilterString when the search
            // field is empty.
            m_cursor = UserPlaylistsManager.sharedManager().tracksFromPlaylistCursor(m_playlistId, m_filterString);
            if(m_isPlayedCurrentPlaylist)
            {
                int trackID = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
                // Writes the outer activity field from the background thread. updateContent reads
                // it only after onPostExecute has run.
                m_playedTrackIndex = UserPlaylistsManager.sharedManager().getIndexForPlayedTrack(m_playlistId, trackID);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong)
        {
            // Runs on the main thread. updateSucceded decides whether to keep this cursor or close
            // it.
            updateSucceded(m_cursor);
        }
    }

    /**
     * Reorders the playlist through the manager off the main thread. It reads the static
     * m_playlistID when it runs, not when it is created.
     */
    class ShuffleTask extends AsyncTask<Void, Void, Long>
    {
        @Override
        protected Long doInBackground(Void... voids)
        {
            UserPlaylistsManager.sharedManager().shuffleTracksForPlaylist(m_playlistID);
            return null;
        }

        @Override
        protected void onPostExecute(Long aLong)
        {
            shuffleSucceded();
        }
    }

    private SRPlayerServiceReceiver m_servicePlayerReceiver = new SRPlayerServiceReceiver();
    /**
     * Reloads with the current search text only when this screen shows the playing playlist, so
     * the rebound cells move the played highlight to the new track.
     */
    private class SRPlayerServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.cynovel.staroeradio.collection_playback.COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION".equals(action))
            {
                if(m_isPlayedCurrentPlaylist)
                {
                    updateContentData(getFilterString());
                }
            }
        }
    }
    
    /**
     * Every IBaseActivity call is forwarded to this helper. Its isActive result decides whether
     * background results are applied.
     */
    private IBaseActivity.Helper mBaseActivityHelper = new IBaseActivity.Helper(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        // Set client content view.
        setContentView(R.layout.user_playlist_tracks_activity);

        Intent intent = getIntent();
        if(intent != null && intent.getExtras() != null)
        {
            // Uses the same "playlistID" key that onAddTracksClicked passes to the next screen.
            m_playlistID = intent.getExtras().getInt("playlistID");
        }

        int currentPlaylist = Prefs.getInstance(SRApplication.getContext()).getCurrentPlaylist();
        m_isPlayedCurrentPlaylist = (currentPlaylist == m_playlistID);
        UserPlaylist playlist = null;
        // If userPlaylistWithID gives null, playlist.isSystem() throws and the exception is
        // caught. The playlist is then treated as non-system, and since playlist stays null,
        // renaming is disabled further down.
        try
        {
            playlist = UserPlaylistsManager.sharedManager().userPlaylistWithID(m_playlistID);
            m_isSystemPlaylist = playlist.isSystem();
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
            m_isSystemPlaylist = false;
        }

        // Picks which of the two shuffle buttons is wired up. onClick routes both ids to the same
        // handler.
        if(m_isSystemPlaylist)
        {
            findViewById(R.id.user_playlist_tracks_bar).setVisibility(View.GONE);
            findViewById(R.id.userPlaylistTracksSystemBarButtonShuffle).setVisibility(View.VISIBLE);
            findViewById(R.id.userPlaylistTracksBarButtonAdd).setOnClickListener(this);
            m_barShuffleButton = (ResizableSmartImageButton)findViewById(R.id.userPlaylistTracksSystemBarButtonShuffle);
        }
        else
        {
            findViewById(R.id.user_playlist_tracks_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.userPlaylistTracksSystemBarButtonShuffle).setVisibility(View.GONE);
            findViewById(R.id.userPlaylistTracksBarButtonAdd).setOnClickListener(this);
            m_barShuffleButton = (ResizableSmartImageButton)findViewById(R.id.userPlaylistTracksBarButtonShuffle);
        }
        
        // Sticky and unstickable, so the button toggles its selected state. The initial state
        // comes from the saved shuffle preference.
        m_barShuffleButton.setOnClickListener(this);
        m_barShuffleButton.setIsSticky(true);
        m_barShuffleButton.setCanUnstick(true);
        m_barShuffleButton.setSelected(Prefs.getInstance(this).getShuffleModeEnabled());

        ((ResizableSmartImageButton)findViewById(R.id.closeCollectionButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Close reports result code CLOSE_ACTIVITY, while back finishes with the default
                // result, so the caller can tell the two apart.
                setResult(UserPlaylistsActivity.CLOSE_ACTIVITY);
                finish();
            }
        });
        ((ResizableSmartImageButton)findViewById(R.id.backCollectionButton)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        EditText playlistNameTextField = getPlaylistNameTextField();
        // Renaming is allowed only for a found, non-system, non-favorite playlist. Each edit is
        // saved at once, but text cleared to empty is not saved, so the stored name keeps its last
        // non-empty value.
        if (!m_isSystemPlaylist && (playlist != null) && !playlist.isFavorite())
        {
            playlistNameTextField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (s.length() > 0)
                    {
                        UserPlaylistsManager.sharedManager().renameUserPlaylistWithID(m_playlistID, s.toString());
                    }
                }
            });
        }
        else
        {
            // For playlists that cannot be renamed, the field can be neither tapped nor focused.
            playlistNameTextField.setClickable(false);
            playlistNameTextField.setFocusable(false);
        }

        // One listener is shared by both fields. The search action reloads with the field's text,
        // while the done action only hides the keyboard. Both move focus to the focusable layout
        // so the text field loses it.
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    updateContentData(getFilterString());
                    hideSoftKeyboardForView(getSearchField());

                    getFocusableLayout().requestFocus();
                    handled = true;
                }
                else if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    hideSoftKeyboardForView(getPlaylistNameTextField());

                    getFocusableLayout().requestFocus();
                    handled = true;
                }
                return handled;
            }
        };
        playlistNameTextField.setOnEditorActionListener(listener);
        getSearchField().setOnEditorActionListener(listener);

        // Gives focus to the layout so neither text field is focused when the screen opens.
        getFocusableLayout().requestFocus();

        getTracksListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onListViewItemClick(parent, view, position, id);
            }
        });

        // Menus are built per long-pressed row in onCreateContextMenu below.
        getTracksListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume()");

        mBaseActivityHelper.onResume();
        
        // The name and the list are refreshed on every resume, which picks up changes made on
        // screens opened from here.
        updatePlaylistTextFieldContent();
        
        updateContentData(getFilterString());
    }

    @Override
    public void onDialogShowed()
    {
        mBaseActivityHelper.onDialogShowed();        
    }

    @Override
    public void onDialogHidden()
    {
        mBaseActivityHelper.onDialogHidden();        
    }

    @Override
    public void showDialog(Dialog dialog)
    {
        mBaseActivityHelper.showDialog(dialog);        
    }

    @Override
    public boolean isActive()
    {
        return mBaseActivityHelper.isActive();
    }

    @Override
    public boolean isInactive()
    {
        return mBaseActivityHelper.isInactive();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.i(TAG, "onPause()");

        mBaseActivityHelper.onPause();

        // Dismisses the dialogs while pausing. A reload that finishes later is handled by
        // updateSucceded, which closes the cursor if the helper reports the activity inactive.
        hideAllProgressDialogs();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy()");

        // Closes the last cursor that was stored. Cursors arriving while inactive are closed in
        // updateSucceded instead.
        if(m_tracksCursor != null && !m_tracksCursor.isClosed())
        {
            m_tracksCursor.close();
        }

        super.onDestroy();
        
        System.gc();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.i(TAG, "onStart()");

        // The receiver exists only between onStart and onStop, so track changes while the screen
        // is stopped are missed. onResume reloads anyway.
        registerPlayerService();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.i(TAG, "onStop()");

        unregisterPlayerService();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        mBaseActivityHelper.onSaveInstanceState(outState);
    }

    public EditText getPlaylistNameTextField()
    {
        return (EditText)findViewById(R.id.playlistNameTextField);
    }

    private LinearLayout getFocusableLayout()
    {
        return (LinearLayout)findViewById(R.id.focusableLayout);
    }

    private EditText getSearchField()
    {
        return (EditText)findViewById(R.id.searchField);
    }

    private SmartListView getTracksListView()
    {
        return (SmartListView)findViewById(R.id.tracksListView);
    }

    private String getFilterString()
    {
        String search = getSearchField().getText().toString();
        // Comparing case-insensitively with "" is the same as an emptiness check. An empty field
        // becomes null, so "no search" and "empty search" are treated alike.
        if (search.equalsIgnoreCase(""))
        {
            search = null;
        }
        return search;
    }

    private void hideSoftKeyboardForView(EditText editText)
    {
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void updatePlaylistTextFieldContent()
    {
        UserPlaylist playlist = UserPlaylistsManager.sharedManager().userPlaylistWithID(m_playlistID);

        EditText nameField = getPlaylistNameTextField();
        if (playlist != null & nameField != null)
        {
            nameField.setText(playlist.name());
        }
    }

    private void updateContentData(String filterString)
    {
        // The list jumps to the top only when the filter changes. For example, "rock" then "Rock"
        // gives no jump because the comparison ignores case, "rock" then an empty field gives a
        // jump, and empty then empty gives none.
        boolean needScrollToTop;
        if(filterString != null)
        {
            Log.i(LOG_TAG, "Search tracks: " + filterString);
            if(m_filterString == null || !(filterString.equalsIgnoreCase(m_filterString)))
            {
                needScrollToTop = true;
            }
            else
            {
                needScrollToTop = false;
            }
        }
        else
        {
            if(m_filterString == null)
            {
                needScrollToTop = false;
            }
            else
            {
                needScrollToTop = true;
            }
        }
        m_filterString = filterString;
        m_needScrollToTop = needScrollToTop;
        
        // A dialog left from a reload still running is dismissed before the next one shows.
        if(m_activityView != null && m_activityView.isShowing())
        {
            m_activityView.dismiss();
        }
        // Indeterminate and kept up until updateSucceded or onPause dismisses it.
        m_activityView = ProgressDialog.show(this, getString(R.string.label_update_content_view_title), getString(R.string.label_update_content_view_description), true);
        
        try
        {
            if(m_tracksCursor != null)
            {
                // From here until updateSucceded swaps in the new cursor, m_tracksCursor is
                // closed. That is why getItem and getTrackFromCursor check isClosed first.
                m_tracksCursor.close();
            }
            new UpdateTask(m_playlistID, filterString).execute(new Void[]{});
        }
        catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void onShuffleClicked()
    {
        // Reads the button's selected state. When selected, ShuffleTask reorders the playlist
        // behind a progress dialog, and the preference is saved as enabled only if the task
        // starts. When not selected, only the disabled state is saved and nothing is reordered.
        boolean isShuffleEnabledForPlaylist = m_barShuffleButton.isSelected();
        if(isShuffleEnabledForPlaylist)
        {
            m_shuffleProgressView = ProgressDialog.show(this, getString(R.string.label_update_content_view_title), getString(R.string.label_shuffle_view_description), true);
            try
            {
                new ShuffleTask().execute(new Void[]{});
            }
            catch (RejectedExecutionException e)
            {
                e.printStackTrace();
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
        Prefs.getInstance(this).setShuffleModeEnabled(isShuffleEnabledForPlaylist);
    }

    private void onAddTracksClicked()
    {
        // Passes this playlist's id under the same "playlistID" key that onCreate reads.
        Intent intent = new Intent(this, CollectionPlaylistsActivity.class);
        intent.putExtra("playlistID", m_playlistID);
        startActivity(intent);
    }

    /**
     * The adapter is built once. Later updates only tell the list of the change, because getCount
     * and getItem read m_tracksCursor each time and so pick up the swapped cursor.
     */
    private void updateContent()
    {
        SmartListView listView = getTracksListView();
        if(listView.getAdapter() != null)
        {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            // Scrolls only when updateContentData saw a filter change. Otherwise the list keeps
            // its position across reloads such as the broadcast-driven ones.
            if(m_needScrollToTop)
            {
                listView.setSelectionAfterHeaderView();
            }
        }
        else
        {
            BaseAdapter adapter = new BaseAdapter()
            {
                @Override
                public View getView(int position, View convertView, ViewGroup viewGroup)
                {
                    // Recycled cells are reused. The listener is attached only when a cell is
                    // first inflated.
                    UserPlaylistTracksCell cellView = (UserPlaylistTracksCell)convertView;
                    if(cellView == null)
                    {
                        cellView = (UserPlaylistTracksCell)getLayoutInflater().inflate(R.layout.user_playlist_tracks_cell, viewGroup, false);
                        cellView.setListener(UserPlaylistTracksActivity.this);
                    }
                    
                    // The stored index lets cellCanShowMetainfo scroll back to this row.
                    cellView.setIndex(position);

                    UserTrack track = getItem(position);
                    if(track != null)
                    {
                        cellView.setTrack(track);
                        cellView.hideMetaInfo(0);
                        
                        // Recomputed on every bind by comparing the current track id from Prefs
                        // with this row's track id. This way notifyDataSetChanged after a track
                        // change moves the highlight.
                        if(m_isPlayedCurrentPlaylist)
                        {
                            int currentTrack = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
                            boolean playing = (currentTrack == track.identifier());
                            cellView.markPlayed(playing);
                        }

                    }
                    else
                    {
                        cellView.setTrack(null);
                    }

                    return cellView;
                }

                @Override
                public UserTrack getItem(int position)
                {
                    if(m_tracksCursor.isClosed())
                    {
                        Log.e(TAG, "getItem() returned null: Cursor closed!");
                        return null;
                    }
                    
                    if(m_tracksCursor.moveToPosition(position))
                    {
                        // Each cursor row supplies only a track_id. The full track is fetched from
                        // the manager on every bind.
                        int trackID = m_tracksCursor.getInt(m_tracksCursor.getColumnIndex("track_id"));
                        UserTrack track = UserPlaylistsManager.sharedManager().getLocalTrackWithID(trackID);
                        if(track == null)
                        {
                            Log.e(TAG, "getItem() returned null: getLocalTrackWithID failed: " + trackID);
                        }
                        return track;
                    }
                    else
                    {
                        Log.e(LOG_TAG, "Cursor not contains position: " + position);
                        return null;
                    }
                }

                @Override
                public long getItemId(int position)
                {
                    // Every row reports id 0, so callers get the row from the position instead.
                    return 0;
                }

                @Override
                public int getCount()
                {
                    return m_tracksCursor.getCount();
                }
            };

            listView.setAdapter(adapter);
            // Jumps to the playing track only when the adapter is first created, so later reloads
            // do not pull the list back to it.
            if(m_isPlayedCurrentPlaylist && (m_playedTrackIndex >= 0))
            {
                listView.setSelection(m_playedTrackIndex);
            }
        }
    }

    private void onListViewItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        UserTrack track = getTrackFromCursor(position);
        if(track == null)
        {
            return;
        }

        // Starts playback of this track within this playlist through the service. Marking the
        // playlist as current lets later broadcasts reload this list.
        getServiceInstance().playCollectionTrackFromPlaylist(track.identifier(), m_playlistID, 0);
        
        m_isPlayedCurrentPlaylist = true;
    }

    /**
     * Same lookup as the adapter's getItem: it returns null when the cursor is closed or the
     * position is outside it.
     */
    private UserTrack getTrackFromCursor(int position)
    {
        if(m_tracksCursor.isClosed())
        {
            return null;
        }

        if(m_tracksCursor.moveToPosition(position))
        {
            int trackID = m_tracksCursor.getInt(m_tracksCursor.getColumnIndex("track_id"));
            return UserPlaylistsManager.sharedManager().getLocalTrackWithID(trackID);
        }
        else
        {
            Log.e(LOG_TAG, "Cursor not contains position: " + position);
            return null;
        }
    }

    /**
     * Results are applied only while the activity is active. Otherwise the new cursor is closed,
     * not stored, and the list is left untouched.
     */
    private void updateSucceded(Cursor cursor)
    {
        if (isActive())
        {
            // The previously stored cursor was already closed in updateContentData before this
            // task started.
            m_tracksCursor = cursor;
            
            if (m_activityView != null && m_activityView.isShowing())
            {
                m_activityView.dismiss();
            }

            updateContent();
        }
        else if (cursor != null)
        {
            cursor.close();
        }
    }
    
    private void shuffleSucceded()
    {
        // Only the dialog is dismissed here. Shuffling does not reload the list on this screen.
        if (isActive() && m_shuffleProgressView != null && m_shuffleProgressView.isShowing())
        {
            m_shuffleProgressView.dismiss();
            m_shuffleProgressView = null;
        }
    }
    
    private void registerPlayerService()
    {
        if(m_servicePlayerReceiver != null)
        {
            registerReceiver(m_servicePlayerReceiver, new IntentFilter("com.cynovel.staroeradio.collection_playback.COLLECTION_PLAYBACK_CHANGED_TRACK_ACTION"));
        }
    }

    private void unregisterPlayerService()
    {
        if(m_servicePlayerReceiver != null)
        {
            unregisterReceiver(m_servicePlayerReceiver);
        }
    }
    
    private void hideAllProgressDialogs()
    {
        if(m_shuffleProgressView != null && m_shuffleProgressView.isShowing())
        {
            m_shuffleProgressView.dismiss();
            // The references are cleared so later isShowing checks skip the dismissed dialogs.
            m_shuffleProgressView = null;
        }
        if(m_activityView != null && m_activityView.isShowing())
        {
            m_activityView.dismiss();
            m_activityView = null;
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.userPlaylistTracksSystemBarButtonShuffle:
            case R.id.userPlaylistTracksBarButtonShuffle:
                onShuffleClicked();
                break;
            case R.id.userPlaylistTracksBarButtonAdd:
                onAddTracksClicked();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // System playlists and rows that do not resolve to a track get no menu.
        if(m_isSystemPlaylist)
        {
            return;
        }
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        UserTrack track = getTrackFromCursor(info.position);
        if(track == null)
        {
            return;
        }

        menu.setHeaderTitle(track.name());

        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Re-reads the position from the clicked item's menu info rather than reusing the
                // track found when the menu was built.
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                UserTrack track = getTrackFromCursor(info.position);
                if(track == null)
                {
                    return true;
                }

                boolean is_success = UserPlaylistsManager.sharedManager().deleteTrackFromPlaylist(track, m_playlistID);
                if(is_success)
                {
                    Log.i(LOG_TAG, "Remove track: " + track.identifier());
                    // After a successful delete, the list reloads with the current filter. If the
                    // deleted track was the one playing from this playlist, the playback manager
                    // is told.
                    updateContentData(getFilterString());

                    if(m_isPlayedCurrentPlaylist)
                    {
                        int currentTrack = Prefs.getInstance(SRApplication.getContext()).getCurrentTrack();
                        if(currentTrack == track.identifier())
                        {
                            CollectionPlaybackManager.sharedManager().removedPlayedTrack();
                        }
                    }
                }

                return true;
            }
        };

        // The menu holds a single item, which deletes the track from this playlist.
        MenuItem menuDeleteItem = menu.add(getString(R.string.fix_dalit));
        menuDeleteItem.setOnMenuItemClickListener(listener);
    }

    @Override
    public void cellCanShowMetainfo(UserPlaylistTracksCell cell)
    {
        // A cell asks to show its meta info, and the list scrolls so that cell's row becomes the
        // selection.
        int index = cell.getIndex();
        getTracksListView().setSelection(index);
    }
}
