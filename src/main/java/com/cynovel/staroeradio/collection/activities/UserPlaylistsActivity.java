/*
 * Shows the user's playlists in a list backed by a database cursor, with a search field that
 * filters the list, an add button, and a long-press menu that deletes a playlist. Each refresh
 * closes the old cursor and gets a new one from UserPlaylistsManager, either at once or through
 * UpdateTask in the background. The new cursor lands in m_userPlaylistsCursor, which the list
 * adapter reads on every call. Tapping a row maps its cursor row to a UserPlaylist and opens
 * UserPlaylistTracksActivity for a result; if that screen returns CLOSE_ACTIVITY, this one
 * finishes too. A boolean intent extra can make onCreate jump straight to the current playlist's
 * tracks, and saved state stops that jump from repeating when the activity is recreated.
 */
package com.cynovel.staroeradio.collection.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.cells.UserPlaylistsCell;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;
import com.cynovel.staroeradio.collection.managers.listeners.UserPlaylistsManagerListener;
import com.cynovel.staroeradio.collection.objects.UserPlaylist;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.misc.SmartImageButton;
import com.cynovel.staroeradio.service.managers.CollectionPlaybackManager;
import com.cynovel.util.BugReporter.Log;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class UserPlaylistsActivity extends BasePlaylistActivity implements IBaseActivity {

    /**
     * Rows hold the playlist id in column 0 and its track count in column 1. This activity owns
     * the cursor: it is closed whenever it is replaced and in onDestroy.
     */
    private Cursor              m_userPlaylistsCursor;
    private List<UserPlaylist> m_userPlaylists;
    private final static String LOG_TAG = "USER_PLAYLISTS_ACTIVITY";
    private final static String TAG = UserPlaylistsActivity.class.getSimpleName();
    private UserPlaylistsManagerListener m_userPlaylistsManagerListener;
    /**
     * Serves as the request code when opening the tracks screen and as the result code that makes
     * onActivityResult finish this screen.
     */
    public final static int CLOSE_ACTIVITY = 1001;
    /**
     * Progress dialog shown while UpdateTask runs; hideAllProgressDialogs dismisses it and clears
     * the field.
     */
    private ProgressDialog m_updateActivity;
    /**
     * True only between an onCreate that has already opened the tracks screen and the next
     * onResume, so that first resume skips a refresh that nobody would see.
     */
    private boolean m_needShowTracks = false;
    private Helper mBaseActivityHelper = new Helper(this);

    public static final String INTENT_EXTRA_PLAYLIST_ID_KEY = "playlistID";

    public final static String INTENT_EXTRA_PLAYLIST_SHOW_TRACKS_KEY = "isNeedShowPlaylistTracks";
    public final static String EXTRA_PLAYLIST_SHOWED_TRACKS_KEY = "showedPlaylistTracks";

    /**
     * Current filter text, or null for no filter; an empty string is always turned into null
     * before it is used.
     */
    private String m_searchString;
    /**
     * Records that the tracks screen was opened from the intent. It is saved in
     * onSaveInstanceState, so a recreated activity sees it and does not open the screen again.
     */
    private boolean mTracksForceShowed = false;
    /*****************************************************************************************************************
     *
     * activity life cicle
     *
     *****************************************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");


        setContentView(R.layout.user_playlists_activity);

        SmartImageButton controlButton = (SmartImageButton) findViewById(R.id.collectionsUserPlaylistsButtonAdd);
        controlButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAddPlaylistClick();
            }
        });

        /*  setup List view*/
        ListView listView = getUserPlaylistsListView();
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedItemInListView(adapterView, view, position, id);
            }
        });
        // Long-pressing a row calls this activity's onCreateContextMenu.
        listView.setOnCreateContextMenuListener(this);

        /*   setup SearchField*/
        TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action is handled; returning false for any other
                // action leaves it to the default handling.
                if ( actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    m_searchString = getSearchField().getText().toString();
                    if ( m_searchString.equalsIgnoreCase("") ) {
                        m_searchString = null;
                    }

                    // Hides the keyboard before the list reloads under it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getSearchField().getApplicationWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);

                    // Moving focus to this layout takes it off the search field.
                    getFocusableLayout().requestFocus();
                    // Refreshes with the progress dialog, so the filtered query runs in
                    // UpdateTask.
                    refreshContentData(true);
                    return true;
                }
                return false;
            }
        };

        EditText searchField           = getSearchField();
        searchField.setOnEditorActionListener(searchActionListener);


        // Focus starts on the layout, not the search field.
        getFocusableLayout().requestFocus();

        Intent intent = getIntent();
        // Jumps to the tracks screen only when the caller set the show-tracks extra to true.
        if ( intent != null && intent.getExtras() != null &&
             intent.getExtras().getBoolean(INTENT_EXTRA_PLAYLIST_SHOW_TRACKS_KEY) ) {
            int currentPlaylistID = Prefs.getInstance(this).getCurrentPlaylist();
            // A stored current playlist id of 999 skips the jump.
            if ( currentPlaylistID != 999 ) {
                // On recreation with the saved flag already true, the tracks screen is not opened
                // again, but the flag stays true so it is saved again next time.
                if ( savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_PLAYLIST_SHOWED_TRACKS_KEY) ) {
                    m_needShowTracks = false;
                    mTracksForceShowed = true;
                } else {
                    m_needShowTracks = true;
                    mTracksForceShowed = true;
                    // Passing false adds FLAG_ACTIVITY_NO_ANIMATION, so the list screen is not
                    // seen sliding away.
                    showTracksForPlaylist(currentPlaylistID, false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        mBaseActivityHelper.onResume();
        // Skips the refresh only on the resume right after onCreate opened the tracks screen.
        // Later resumes, such as returning from that screen, reload the list.
        if ( !m_needShowTracks ) {
            refreshContentData(true);
        }
        m_needShowTracks = false;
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
    public boolean isActive() {
        return mBaseActivityHelper.isActive();
    }

    @Override
    public boolean isInactive() {
        return mBaseActivityHelper.isInactive();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        mBaseActivityHelper.onPause();
        // Dismissing here means an UpdateTask that finishes later has no dialog left to hide.
        hideAllProgressDialogs();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");

        if ( m_userPlaylistsCursor != null ) {
            m_userPlaylistsCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( outState != null ) {
            // Keeps mTracksForceShowed across recreation; onCreate reads it from
            // savedInstanceState.
            outState.putBoolean(EXTRA_PLAYLIST_SHOWED_TRACKS_KEY, mTracksForceShowed);
        }
        mBaseActivityHelper.onSaveInstanceState(outState);
    }
    /*****************************************************************************************************************
     *
     * UI
     *
     *****************************************************************************************************************/

    public ListView getUserPlaylistsListView() {
        return (ListView) findViewById(R.id.UserPlaylistsListView);
    }

    private EditText getSearchField() {
        return (EditText) findViewById(R.id.collectionsSearchField);
    }

    private LinearLayout getFocusableLayout() {
        return (LinearLayout) findViewById(R.id.focusableLayout);
    }

    /*****************************************************************************************************************
     *
     * actions
     *
     *****************************************************************************************************************/
    private void refreshContentData() {
        refreshContentData(false);
    }

    /**
     * With showProgressIndicator true, the query runs in UpdateTask and the cursor arrives later
     * through updateSucceded. With false, it runs on the calling thread and the cursor is ready
     * when this returns. Until the new cursor arrives, the field is null, so the adapter reports 0
     * rows.
     */
    private void refreshContentData(boolean showProgressIndicator) {
        if ( m_userPlaylistsCursor != null ) {
            m_userPlaylistsCursor.close();
            m_userPlaylistsCursor = null;
        }

        // searchPlaylistsString turns an empty filter into null before the query.
        String filterString = searchPlaylistsString();
        if ( showProgressIndicator ) {
            String label       = getString(R.string.label_update_content_view_title);
            String description = getString(R.string.label_update_content_view_description);

            m_updateActivity = ProgressDialog.show(this, label, description, true);
            try {
                new UpdateTask(filterString).execute();
            } catch( RejectedExecutionException e ) {
                e.printStackTrace();
            } catch( Exception e ) {
                e.printStackTrace();
            }
        } else {
            // The synchronous path; onAddPlaylistClick relies on the cursor being set when this
            // call returns.
            m_userPlaylistsCursor = UserPlaylistsManager.sharedManager().
                                            userPlaylistsCursorWithCountTracks(filterString);
            updateContent();
        }
    }

    private void onAddPlaylistClick() {
        // Nothing changes when the manager reports that no playlist was added.
        if ( UserPlaylistsManager.sharedManager().addNewPlaylist() ) {
            // The search is cleared, so the new playlist is in the list whatever its name.
            m_searchString = null;
            getSearchField().setText(null);
            // A synchronous refresh, so the new cursor can be read on the next line.
            refreshContentData(false);

            // Takes the last row as the new playlist: with five rows, position 4. For an empty
            // cursor, position -1 fails to move, getUserPlaylistFromCursor returns null, and
            // nothing opens.
            int lastAdded = m_userPlaylistsCursor.getCount() - 1;
            UserPlaylist playlist = getUserPlaylistFromCursor(lastAdded);

            if ( playlist != null ) {
                Log.i(TAG, "Added new playlist: " + playlist.identifier());
                showTracksForPlaylist(playlist);
            }
        }
    }

    private void updateContent() {
        // Runs before the null check, so a failed query still clears the progress dialog.
        hideAllProgressDialogs();

        // A null cursor leaves the list and adapter as they are.
        if ( m_userPlaylistsCursor == null ) {
            return;
        }

        ListView listView = getUserPlaylistsListView();
        // The adapter is created only once. It reads m_userPlaylistsCursor on every call, so after
        // a cursor swap, telling the list of the change is enough.
        if ( listView.getAdapter() != null ) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        } else {
            /* user Playlists */
            BaseAdapter adapter = new BaseAdapter() {

                public View getView(int position, View convertView, ViewGroup parent) {
                    UserPlaylistsCell playlistsCell = ( UserPlaylistsCell ) convertView;
                    if ( playlistsCell == null ) {
                        playlistsCell = (UserPlaylistsCell) getLayoutInflater()
                                        .inflate(R.layout.user_playlists_cell, parent, false);
                    }
                    // Each row's name comes from the manager's UserPlaylist for the id in column
                    // 0.
                    UserPlaylist playlist = this.getItem(position);
                    playlistsCell.getTitleTextView().setText(playlist.name());
                    // second cursor column holds the track count
                    if ( m_userPlaylistsCursor.moveToPosition(position) ) {
                        int count = m_userPlaylistsCursor.getInt(1);
                        playlistsCell.getCountTextView().setText(String.valueOf(count));
                    }
                    return playlistsCell;
                }

                public UserPlaylist getItem(int position) {
                    return getUserPlaylistFromCursor(position);
                }

                public long getItemId(int position) {
                    // Every row reports id 0, so list code gets no useful id from getItemId.
                    return 0;
                }

                public int getCount() {
                    // Stays safe during the window in refreshContentData when the field is null.
                    return ( m_userPlaylistsCursor == null ) ? 0 : m_userPlaylistsCursor.getCount();
                }
            };
            listView.setAdapter(adapter);
        }
    }


    /*****************************************************************************************************************
     *
     * context menu
     *
     *****************************************************************************************************************/

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {


        // Position of the long-pressed row, from the menu info that the ListView supplies.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int listItemPosition = info.position;
        UserPlaylist playlist = getUserPlaylistFromCursor(listItemPosition);

        // System and favorite playlists get no header or item, so they cannot be deleted from this
        // menu.
        if ( playlist.isSystem() || playlist.isFavorite() ) {
            return;
        }

        menu.setHeaderTitle(playlist.name());

        MenuItem.OnMenuItemClickListener menuListener = new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                // The position is read again from the clicked item's menu info instead of being
                // captured from the enclosing method.
                AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo();
                int listItemPosition = info.position;
                UserPlaylist playlist = getUserPlaylistFromCursor(listItemPosition);

                if ( UserPlaylistsManager.sharedManager().deleteUserPlaylist(playlist) ) {
                    Log.i(LOG_TAG, "Removed playlist: " + playlist.name() + ". id: " + playlist.identifier());

                    // if currently played playlist, invalidate it
                    if (Prefs.getInstance(SRApplication.getContext()).
                            getCurrentPlaylist() == playlist.identifier()) {
                        CollectionPlaybackManager.sharedManager().removedPlayedPlaylist();
                    }

                    // Reloads with the progress dialog so the deleted row disappears.
                    refreshContentData(true);
                }
                // Returns true even when the delete fails, so the click counts as handled either
                // way.
                return true;
            }
        };

        String title = getString(R.string.alert_remove_playlist_message);
        menu.add(title).setOnMenuItemClickListener(menuListener);
    }

    // show contents for selected playlist

    private void selectedItemInListView(AdapterView<?> adapterView, View view, int position, long id) {
        // The playlist may be null; showTracksForPlaylist logs that and opens nothing.
        UserPlaylist playlist = getUserPlaylistFromCursor(position);
        showTracksForPlaylist(playlist);
    }

    private void showTracksForPlaylist(UserPlaylist playlist) {

        if ( playlist != null ) {
            Log.i(TAG, "Selected show tracks for playlist: " + playlist.name());
            Intent intent = new Intent(this, UserPlaylistTracksActivity.class);
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID_KEY, playlist.identifier());
            startActivityForResult(intent, CLOSE_ACTIVITY);
        } else {
            Log.e(TAG, "showTracksForPlaylist error: playlist is null");
        }
    }

    private void showTracksForPlaylist(int playlistId, boolean showCurrentTrack) {
        // Opens the tracks screen by raw id, used from onCreate for the stored current playlist.
        Intent intent = new Intent(this, UserPlaylistTracksActivity.class);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_ID_KEY, playlistId);
        if ( !showCurrentTrack ) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(intent, CLOSE_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked; any request code ending with CLOSE_ACTIVITY closes this
        // screen.
        if ( resultCode == CLOSE_ACTIVITY ) {
            finish();
        }
    }

    /*****************************************************************************************************************
     *
     * Helper
     *
     *****************************************************************************************************************/

    private String searchPlaylistsString() {
        // Returns null for a null or empty filter and resets the field to null in that case;
        // otherwise it returns the filter text unchanged.
        String result = null;
        if ( m_searchString != null && !m_searchString.equalsIgnoreCase("") ) {
            result = m_searchString;
        } else {
            m_searchString = null;
        }
        return result;
    }

    /**
     * Moves the shared cursor to the position, reads the id in column 0 and looks it up in the
     * manager. It returns null for a null cursor, a position the cursor cannot reach, or an id the
     * manager does not know.
     */
    private UserPlaylist getUserPlaylistFromCursor(int listItemPosition) {

        if ( m_userPlaylistsCursor != null ) {
            if ( !m_userPlaylistsCursor.moveToPosition(listItemPosition) ) {
                String message = "getUserPlaylistFromCursor returned null: " +
                                 "cursor.moveToPosition " + listItemPosition + " failed!";
                Log.e(TAG, message);
            } else {
                int identifier = m_userPlaylistsCursor.getInt(0);
                UserPlaylist userPlaylist = UserPlaylistsManager.sharedManager().
                        userPlaylistWithID(identifier);
                if ( userPlaylist == null ) {
                    String message = "getUserPlaylistFromCursor returned null: " +
                                     "userPlaylistWithID failed - " + identifier;
                    Log.e(TAG, message);
                }
                return userPlaylist;
            }
        }
        return null;
    }

    private void updateSucceded(Cursor cursor) {
        // A result that arrives after the activity stopped being active is closed and not stored.
        // The next onResume queries again.
        if ( !this.isActive() ) {
            if ( cursor != null ) {
                cursor.close();
            }
            return;
        }
        // The old cursor is closed before the field is overwritten so it is not left open.
        if ( m_userPlaylistsCursor != null ) {
            m_userPlaylistsCursor.close();
        }
        this.m_userPlaylistsCursor = cursor;
        // updateContent also dismisses the progress dialog shown by refreshContentData.
        updateContent();
    }

    private void hideAllProgressDialogs() {
        // A dialog that is no longer showing keeps its reference until the next dialog replaces
        // it.
        if ( m_updateActivity != null && m_updateActivity.isShowing() ) {
            m_updateActivity.dismiss();
            m_updateActivity = null;
        }
    }

    /*****************************************************************************************************************
     *
     * DataUpdateTask
     *
     *****************************************************************************************************************/
    class UpdateTask extends AsyncTask<Void, Void, Long> {

        /**
         * Set on the background thread in doInBackground and read on the main thread in
         * onPostExecute.
         */
        private Cursor m_cursor;
        private String m_filterString;

        public UpdateTask(String filterString) {
            m_filterString = filterString;
        }

        @Override
        protected Long doInBackground(Void... params) {
            try {
                m_cursor = UserPlaylistsManager.sharedManager().userPlaylistsCursorWithCountTracks(m_filterString);
            } catch( Exception e ) {
                e.printStackTrace();
                m_cursor = null;
            }
            // The Long result is always null, and onPostExecute ignores it.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the main thread after doInBackground, so updateSucceded can touch the views.
            updateSucceded(m_cursor);
        }
    }
}
