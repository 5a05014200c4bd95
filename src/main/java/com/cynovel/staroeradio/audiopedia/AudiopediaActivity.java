package com.cynovel.staroeradio.audiopedia;

import android.os.Bundle;
import android.view.View;

import com.cynovel.staroeradio.BaseActivity;
import com.cynovel.staroeradio.R;

/**
 * Hosts the audiopedia pages. The projects page is the first one; each page adds the next one to
 * fragment_frame with the platform FragmentManager, and Back pops them as the pages' own back
 * buttons do, recording the page returned to.
 */
public class AudiopediaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audiopedia);

        // After a recreation the FragmentManager restores the pages itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_frame, new FragmentProjectsPage())
                    .commit();
        }
    }

    /**
     * Back does what the page's own back button does; the projects page has none, and Back leaves.
     */
    @Override
    public void onBackPressed() {
        View page = getFragmentManager().findFragmentById(R.id.fragment_frame).getView();
        View back = page.findViewById(R.id.backCollectionButton);
        if (back != null) back.performClick();
        else super.onBackPressed();
    }

    /**
     * The pages ask for the service only when a track is tapped.
     */
    @Override
    public void onServiceConnectedReady() {

    }
}
