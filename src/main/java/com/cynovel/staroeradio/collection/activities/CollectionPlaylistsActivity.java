/*
 * Full-screen list of collection playlists fetched over the network; tapping one opens
 * UserPlaylistAddTracksActivity for the user playlist whose id came in the launching intent. Each
 * resume checks connectivity: when online it clears the overlays and sends a GetPlaylistsCommand
 * behind a progress dialog, and when offline it shows an offline overlay and hides the list. On
 * success the callback fills m_playlists and builds an adapter, and on failure it shows an error
 * overlay, but in both cases only while the helper reports the activity active. Lifecycle and
 * dialog bookkeeping is forwarded to IBaseActivity.Helper.
 */
package com.cynovel.staroeradio.collection.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.activity.ActivityLauncher;
import com.cynovel.staroeradio.collection.cells.UserPlaylistsCell;
import com.cynovel.staroeradio.collection.commands.GetPlaylistsCommand;
import com.cynovel.staroeradio.collection.objects.CollectionPlaylist;
import com.cynovel.staroeradio.commands.CommandBase;
import com.cynovel.staroeradio.commands.CommandCallback;
import com.cynovel.staroeradio.commands.CommandManager;
import com.cynovel.staroeradio.misc.ResizableSmartImageButton;
import com.cynovel.util.BugReporter.Log;
import com.cynovel.util.Reachibility;

import java.util.List;

public class CollectionPlaylistsActivity extends BasePlaylistActivity implements IBaseActivity {

    private final String TAG = "CollectionPlaylistsActivity";

    /**
     * Stays null until the first successful fetch; the adapter and the click handler both index it
     * by list position.
     */
    private List<CollectionPlaylist> m_playlists;

    /**
     * Progress dialog of the current fetch; hideAllProgressDialogs dismisses it and resets this to
     * null.
     */
    private ProgressDialog m_activityView;
    /**
     * Offline and error overlays are inflated lazily, kept for reuse, and attached to or removed
     * from the background frame.
     */
    private FrameLayout m_internetStatusView;
    private LinearLayout m_internetRequestErrorView;

    /**
     * Static, so every instance shares the value; when a launch intent carries no extras, the
     * previous value stays in place.
     */
    private static int m_playlistID;
    /**
     * Holds the paused, saved-state and open-dialog state that isActive reads before the command
     * callbacks touch the UI.
     */
    private IBaseActivity.Helper mBaseActivityHelper = new IBaseActivity.Helper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Log.i(TAG, "onCreate()");

        setContentView(R.layout.collection_playlists_activity);

        final Intent _args = getIntent();
        if (_args != null && _args.getExtras() != null) {
            // getInt gives 0 when the extras lack "playlistID".
            m_playlistID = _args.getExtras().getInt("playlistID");
        }

        ListView _listView = getPlaylistsListView();
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedItemInListView(adapterView, view, position, id);
            }
        });
        
        // Registers this activity as the context-menu listener for the list rows.
        _listView.setOnCreateContextMenuListener(this);

        ResizableSmartImageButton _button = getCloseButton();
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CollectionPlaylistsActivity.this, ActivityLauncher.class);
                // With CLEAR_TOP, an ActivityLauncher already in the task is brought forward and
                // every activity above it, this one included, is finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        _button = getBackButton();
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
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
    public void onResume() {
        Log.i(TAG, "onResume()");
        // The helper is marked resumed first, which also clears its saved-state flag, so isActive
        // can be true by the time the fetch callback arrives.
        mBaseActivityHelper.onResume();

        ListView _view = getPlaylistsListView();

        boolean _internetReachable = Reachibility.isInternetConnectionAvailable();
        if (_internetReachable) {
            hideInternetRequestError();

            hideInternetStatusView();
            _view.setVisibility(View.VISIBLE);

            // Fetches again on every resume, so returning from the add-tracks screen reloads the
            // list.
            updateContentData();
        }else {
            showInternetStatusView();

            hideInternetRequestError();
            // Offline: the error overlay is removed, leaving only the status overlay, and the list
            // stays laid out but unseen.
            _view.setVisibility(View.INVISIBLE);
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
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        mBaseActivityHelper.onPause();
        // Dismissed here because a callback that arrives while paused skips the UI and would not
        // close the dialog.
        hideAllProgressDialogs();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mBaseActivityHelper.onSaveInstanceState(outState);
    }

    public ListView getPlaylistsListView() {
        return (ListView) findViewById(R.id.collectionPlaylistsListView);
    }
    private ResizableSmartImageButton getCloseButton() {
        return (ResizableSmartImageButton)findViewById(R.id.closeCollectionButton);
    }
    private ResizableSmartImageButton getBackButton() {
        return (ResizableSmartImageButton)findViewById(R.id.backCollectionButton);
    }

    private FrameLayout getBackgroundView() {
        return (FrameLayout) findViewById(R.id.collectionPlaylistsBackgroundView);
    }
    private void showInternetStatusView() {
        FrameLayout _background = getBackgroundView();
        if (m_internetStatusView == null) {
            m_internetStatusView = (FrameLayout)getLayoutInflater().inflate( R.layout.internet_status_view, null, false);
        }
        // add only once
        View _view = _background.findViewById(R.id.internetStatusView);
        if (_view == null) {
            _background.addView(m_internetStatusView);
        }
    }
    private void hideInternetStatusView() {
        FrameLayout _background = getBackgroundView();
        // Removed only when it has been inflated and is currently attached; otherwise this does
        // nothing.
        if (m_internetStatusView != null) {
            View _view = _background.findViewById(R.id.internetStatusView);
            if (_view != null) {
                _background.removeView(m_internetStatusView);
            }
        }
    }
    private void showInternetRequestError() {
        FrameLayout _background = getBackgroundView();
        if (m_internetRequestErrorView == null) {
            m_internetRequestErrorView = (LinearLayout)getLayoutInflater().inflate( R.layout.internet_request_error_view, null, false);

            TextView _view = (TextView) m_internetRequestErrorView.findViewById(R.id.internetRequestErrorTextView);
            _view.setText(R.string.collection_playlists_activity_request_error_text);

            Button _button = (Button) m_internetRequestErrorView.findViewById(R.id.internetRequestErrorButton);
            // The retry button is hidden, though its listener is wired to refetch through
            // updateContentData.
            _button.setVisibility(View.GONE);
            _button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateContentData();
                }
            });
        }
        // add only once
        View _view = _background.findViewById(R.id.internetRequestErrorView);
        if (_view == null) {
            _background.addView(m_internetRequestErrorView);
        }
    }
    private void hideInternetRequestError() {
        FrameLayout _background = getBackgroundView();
        if (m_internetRequestErrorView != null) {
            View _view = _background.findViewById(R.id.internetRequestErrorView);
            if (_view != null) {
                _background.removeView(m_internetRequestErrorView);
            }
        }
    }

    private void updateContentData() {
        // Indeterminate dialog (the final true argument); it stays up until success, failure or
        // onPause dismisses it.
        m_activityView = ProgressDialog.show(CollectionPlaylistsActivity.this, getString(R.string.fix_please_wait_), getString(R.string.fix_getting_playlists_), true);

        CommandManager _manager = CommandManager.sharedManager();
        GetPlaylistsCommand _command = new GetPlaylistsCommand();
        _command.setCallback(new CommandCallback() {
            @Override
            public void commandSucceded(CommandBase command) {
                // Results that arrive while paused, finishing, destroyed or after the state was
                // saved are ignored, and m_playlists keeps its old contents.
                if (isActive()) {
                    GetPlaylistsCommand _cmd = (GetPlaylistsCommand) command;
                    m_playlists = _cmd.getReceivedPlaylists();

                    updateContent();
                }
            }

            @Override
            public void commandFailed(CommandBase command) {
                if (isActive()) {
                    hideAllProgressDialogs();

                    // The error overlay takes the list's place, and the list is made invisible so
                    // the two never show together.
                    showInternetRequestError();
                    getPlaylistsListView().setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void commandCancelled(CommandBase command) {

            }
        });

        _manager.sendCommand(_command, true);
    }
    private void updateContent() {
        hideAllProgressDialogs();

        // With zero playlists it stops after closing the dialog, so no adapter is set and the list
        // keeps its earlier visibility.
        if (m_playlists.size() == 0) {
            return;
        }

        ListView _listView = getPlaylistsListView();
        hideInternetRequestError();
        _listView.setVisibility(View.VISIBLE);

        // Reads m_playlists live; getItem and getItemId return placeholders, so clicks resolve
        // rows by position from m_playlists instead.
        BaseAdapter _adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return m_playlists.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView when one is given and inflates user_playlists_cell only
                // otherwise; the cast needs that layout's root to be a UserPlaylistsCell.
                UserPlaylistsCell _cell = (UserPlaylistsCell) convertView;
                if (_cell == null) {
                    _cell = (UserPlaylistsCell) getLayoutInflater().inflate(R.layout.user_playlists_cell, parent, false);
                }

                CollectionPlaylist _playlist = m_playlists.get(position);
                TextView _view = _cell.getTitleTextView();
                _view.setText(_playlist.getName());
                
                return _cell;
            }
        };

        _listView.setAdapter(_adapter);
    }

    private void selectedItemInListView(AdapterView<?> adapterView, View view, int position, long id) {
        // The position matches the adapter order because both read the same m_playlists list.
        CollectionPlaylist _playlist = m_playlists.get(position);

        Intent intent = new Intent(this, UserPlaylistAddTracksActivity.class);
        // Forwards the target user playlist id from the launching intent along with the chosen
        // collection playlist's identifier.
        intent.putExtra("playlistID", m_playlistID);
        intent.putExtra("collectionPlaylistID", _playlist.getIdentifier());
        startActivity(intent);
    }

    private void hideAllProgressDialogs() {
        // Does nothing when no dialog is showing; otherwise it dismisses the dialog and drops the
        // reference so the next call is a no-op.
        if (m_activityView != null && m_activityView.isShowing()) {
            m_activityView.dismiss();
            m_activityView = null;
        }
    }

}
