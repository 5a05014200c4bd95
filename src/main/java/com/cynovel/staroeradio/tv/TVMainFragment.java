/*
 * Builds the TV home browse screen: one row of three station cards, plus a sidebar of headers.
 * Clicking a card starts TVPlayerActivity with that station's number as an extra. The sidebar is
 * first built when TVMainActivity reports its player service connected. It is rebuilt on every
 * STATE_CHANGED broadcast, so the switch-off header appears only while the service plays a radio
 * stream. The receiver is registered in onResume and removed in onPause, so these refreshes happen
 * only while the fragment is resumed.
 */
package com.cynovel.staroeradio.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.BrowseFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.service.SRPlayerService;
import com.cynovel.staroeradio.service.managers.PlaybackManager;
import com.cynovel.staroeradio.tv.presenter.MainFragmentItemsPresenter;

public class TVMainFragment extends BrowseFragment {

    /**
     * Intent extra key under which startRadio passes one of the three station constants below to
     * TVPlayerActivity.
     */
    public static final String PLAYER_TARGETRADIONUMBER = "PLAYER_TARGETRADIONUMBER";

    public static final int DETSKOERADIO = 1;
    public static final int MUSICRADIO = 2;
    public static final int STAROERADIO = 3;

    /**
     * Header positions as the header click listener sees them; HEADERS_RADIO_OFF exists only when
     * the switch-off row was added.
     */
    public static final int HEADERS_RADIO = 0;
    public static final int HEADERS_RADIO_OFF = 1;

    private BackgroundManager mBackgroundManager;
    private DisplayMetrics mMetrics;
    private Context mContext;

    private String windowTitle = "";

    ArrayObjectAdapter mHeadersAdapter;
    ArrayObjectAdapter mRowsAdapter;

    /**
     * One receiver instance is shared by all three filters in registerBroadcasts, so a single
     * unregisterReceiver call removes all of them.
     */
    SRPlayerServiceReceiver m_streamPlayerServiceReceiver = new SRPlayerServiceReceiver();

    /**
     * radioType is one of DETSKOERADIO, MUSICRADIO or STAROERADIO, chosen from the clicked card's
     * position.
     */
    private void startRadio(int radioType) {

        Intent playerActivityInt = new Intent(getActivity(), TVPlayerActivity.class);
        playerActivityInt.putExtra(PLAYER_TARGETRADIONUMBER, radioType);
        startActivity(playerActivityInt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a TVMainActivity, since the cast below fails otherwise; the sidebar
        // stays empty until its service callback fires.
        mContext = getActivity();

        // Headers depend on the player service, so build them once it is connected
        ((TVMainActivity) getActivity()).setListener(new TVMainActivity.TVMainActivityServiceListener() {
            @Override
            public void onServiceConnectedReady() {

                setUpHeadersFragment();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Setup runs here rather than in onCreate because setupUIElements reads the title view
        // through getView(). setUpFragment must also create mRowsAdapter before setUpRowsFragment
        // clears and fills it.
        super.onViewCreated(view,savedInstanceState);
        setUpFragment();
        setUpRowsFragment(0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterBroadcasts in onPause.
        registerBroadcasts();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcasts();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setUpFragment() {
        prepareBackgroundManager();
        setupUIElements();
        // Holds back the entrance animation until setUpRowsFragment calls startEntranceTransition
        // after adding the card row.
        prepareEntranceTransition();

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);

        mTitleView.mSearchOrbView.setVisibility(View.GONE);
    }

    private void setupUIElements() {

        setHeadersState(HEADERS_ENABLED);
        // Lets the back key move focus from the rows back to the visible header sidebar.
        setHeadersTransitionOnBackEnabled(true);

        setTitle(getString(R.string.app_name));
        // setLetterSpacing exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TextView titleTextView = (TextView) getView().findViewById(R.id.title_text);
            titleTextView.setLetterSpacing(-0.05f);
        }
        // Each header gets a new IconHeaderItemPresenter, so every header row must be a ListRow
        // with a CustomHeaderItem, which setUpHeadersFragment provides.
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object o) {
                return new IconHeaderItemPresenter();
            }
        });
        // Installs a no-op listener; setUpRowsFragment runs later and replaces it with the card
        // handler, so swapping that order would leave cards unresponsive.
        setOnItemViewClickedListener(onItemViewClickedListener);
    }

    private void prepareBackgroundManager() {

        // Hides the AppCompat action bar when one exists, so the Leanback title bar and the
        // fullscreen flag set below cover the window.
        if(((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attach(getActivity().getWindow());

        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setUpHeadersFragment() {

        // Created once and reused, because this method runs on the service callback and on every
        // STATE_CHANGED broadcast.
        if (mHeadersAdapter == null) mHeadersAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        CustomHeaderItem headerRadioItem = new CustomHeaderItem(getString(R.string.tv_buttons_radio));
        headerRadioItem.setIcon(0);
        headerRadioItem.headerItemId = CustomHeaderItem.MAIN;
        CustomHeaderItem headerRadioOffItem = new CustomHeaderItem(getString(R.string.radio_switch_off));
        headerRadioOffItem.setIcon(0);
        headerRadioOffItem.headerItemId = CustomHeaderItem.RADIO_OFF;


        MainFragmentItemsPresenter cardPresenter = new MainFragmentItemsPresenter(getActivity(), R.layout.mainfragment_item_cell);

        ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(cardPresenter);


        ListRow radioRow = new ListRow(headerRadioItem, rowAdapter);
        // Both rows share one empty card adapter; only their headers differ.
        ListRow radioOffRow = new ListRow(headerRadioOffItem, rowAdapter);

        // Clearing first keeps repeated rebuilds from stacking duplicates: after each call the
        // adapter holds one row, or two while radio plays.
        mHeadersAdapter.clear();
        mHeadersAdapter.add(radioRow);

        // The "switch off" header is only offered while a radio stream is playing
        if (getServiceInstance().isPlayerPlaying())
            if (PlaybackManager.currentPlaybackType() == PlaybackManager.PLAYBACK_TYPE_RADIO)
                mHeadersAdapter.add(radioOffRow);

        setHeadersAdapter(mHeadersAdapter);

        setOnHeaderCustomClickListener(new CustomOnHeaderClickedListener() {
            @Override
            public void onClick(ItemBridgeAdapter.ViewHolder viewHolder, int position) {
                switch (position) {
                    case HEADERS_RADIO:
                        headersClickOnradio();
                        break;
                    case HEADERS_RADIO_OFF:
                        getServiceInstance().stopPlayback();
                        break;
                }
            }
        });
    }


    private void headersClickOnradio () {
        // Passing false hides the sidebar and moves focus into the rows area.
        startHeadersTransition(false);
    }

    private void stopRadioPlayback() {
        ((TVPlayerActivity) getActivity()).getServiceInstance().stopPlayback();
    }

    /**
     * Clears mRowsAdapter and adds one card row with a blank-named header, then starts the
     * entrance transition. It then fills the row with three cards whose order fixes the click
     * positions 0, 1 and 2.
     */
    private void setUpRowsFragment(int radioNumber) {

        MainFragmentItemsPresenter cardPresenter = new MainFragmentItemsPresenter(getActivity(), R.layout.mainfragment_item_cell);

        CustomHeaderItem indexRowHeader = new CustomHeaderItem("");
        indexRowHeader.setIcon(0);

        ArrayObjectAdapter cardsAdapter = new ArrayObjectAdapter(cardPresenter);
        ListRow cardsRow = new ListRow(indexRowHeader, cardsAdapter);

        mRowsAdapter.clear();
        mRowsAdapter.add(cardsRow);
        mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());

        startEntranceTransition();

        // Card order is the contract for the click switch below: index 0 maps to DETSKOERADIO, 1
        // to MUSICRADIO and 2 to STAROERADIO, so reordering cards means updating that switch too.
        MainFragmentItemsPresenter.ItemCell detskoeradioItem = new MainFragmentItemsPresenter.ItemCell();
        detskoeradioItem.imageResource = R.drawable.radio_detskoeradio;
        cardsAdapter.add(detskoeradioItem);

        MainFragmentItemsPresenter.ItemCell muzykaItem = new MainFragmentItemsPresenter.ItemCell();
        muzykaItem.imageResource = R.drawable.radio_muzyka;
        cardsAdapter.add(muzykaItem);

        MainFragmentItemsPresenter.ItemCell staroeradioItem = new MainFragmentItemsPresenter.ItemCell();
        staroeradioItem.imageResource = R.drawable.radio_staroeradio;
        cardsAdapter.add(staroeradioItem);

        cardsAdapter.notifyArrayItemRangeChanged(0, cardsAdapter.size());

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder viewHolder, Object o, RowPresenter.ViewHolder rowHolder, Row row, int position) {
                // Position is the card's index in its row; for example, clicking the third card
                // gives 2 and starts STAROERADIO. Any other position does nothing.
                switch (position) {
                    case 0:
                        startRadio(DETSKOERADIO);
                        break;
                    case 1:
                        startRadio(MUSICRADIO);
                        break;
                    case 2:
                        startRadio(STAROERADIO);
                        break;
                }
            }

            // Both overloads are overridden; this one ignores clicks, so only the positional form
            // acts.
            @Override
            public void onItemClicked(Presenter.ViewHolder viewHolder, Object o, RowPresenter.ViewHolder rowHolder, Row row) {

            }
        });
    }

    /**
     * Reads the player service from the host TVMainActivity; header building waits for
     * onServiceConnectedReady before calling it.
     */
    private SRPlayerService getServiceInstance() {
        return ((TVMainActivity) getActivity()).getServiceInstance();
    }

    private void registerBroadcasts() {
        if (m_streamPlayerServiceReceiver != null) {
            // Registers the same receiver once per action, so onReceive dispatches by comparing
            // intent.getAction() against each string.
            IntentFilter ifState = new IntentFilter("com.cynovel.staroeradio.srplayerservice.STATE_CHANGED");
            getActivity().registerReceiver(m_streamPlayerServiceReceiver, ifState);

            IntentFilter ifInformer = new IntentFilter("com.cynovel.staroeradio.srplayerservice.INFORMER_STATE_CHANGED");
            getActivity().registerReceiver(m_streamPlayerServiceReceiver, ifInformer);

            IntentFilter ifPlayback = new IntentFilter("com.cynovel.staroeradio.srplayerservice.PLAYBACK_STATE_CHANGED");
            getActivity().registerReceiver(m_streamPlayerServiceReceiver, ifPlayback);
        }
    }

    private void unregisterBroadcasts() {
        // A single call undoes all three registrations, since Android drops every filter
        // registered for that receiver.
        if (m_streamPlayerServiceReceiver != null)
            getActivity().unregisterReceiver(m_streamPlayerServiceReceiver);
    }

    private class SRPlayerServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilds the sidebar so the switch-off header follows the service's current play
            // state.
            if ("com.cynovel.staroeradio.srplayerservice.STATE_CHANGED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                int newState = extras.getInt("status");
                setUpHeadersFragment();
            }
            if ("com.cynovel.staroeradio.srplayerservice.INFORMER_STATE_CHANGED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                String song = extras.getString("track_name");
            }

            if ("com.cynovel.staroeradio.srplayerservice.PLAYBACK_STATE_CHANGED".equals(intent.getAction())) {
            }
        }
    }

    /**
     * Placeholder installed by setupUIElements before setUpRowsFragment replaces it; both
     * overloads ignore clicks.
     */
    private OnItemViewClickedListener onItemViewClickedListener = new OnItemViewClickedListener() {

        @Override
        public void onItemClicked(Presenter.ViewHolder viewHolder, Object o, RowPresenter.ViewHolder rowHolder, Row row) {
        }

        @Override
        public void onItemClicked(Presenter.ViewHolder viewHolder, Object o, RowPresenter.ViewHolder rowHolder, Row row, int position) {
        }
    };

}
