package com.cynovel.staroeradio.audiopedia;

import android.app.Fragment;
import android.os.Bundle;

import com.cynovel.staroeradio.BaseActivity;
import com.cynovel.staroeradio.R;

/**
 * Hosts the audiopedia pages. The projects page is the first one; each page adds the next one to
 * fragment_frame with the platform FragmentManager, and Back pops them, recording the page
 * returned to as the pages' own back buttons do.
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

    @Override
    public void onBackPressed() {
        Fragment page = getFragmentManager().findFragmentById(R.id.fragment_frame);
        if (page instanceof FragmentTracksFromRubrickPage) {
            AudiopediaPageHelper.getInstance().setLastPage(AudiopediaPageHelper.LASTPAGE_RUBRICS);
        } else if (page instanceof FragmentRubricsFromProjectPage) {
            AudiopediaPageHelper.getInstance().setLastPage(AudiopediaPageHelper.LASTPAGE_PROJECTS);
        }
        super.onBackPressed();
    }

    /**
     * The pages ask for the service only when a track is tapped.
     */
    @Override
    public void onServiceConnectedReady() {

    }
}
