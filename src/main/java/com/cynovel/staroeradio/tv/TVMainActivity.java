package com.cynovel.staroeradio.tv;

import android.os.Bundle;

import com.cynovel.staroeradio.BaseActivity;
import com.cynovel.staroeradio.R;

/**
 * TV start screen: hosts the browse screen (TVMainFragment) and tells it when the player service is
 * connected.
 */
public class TVMainActivity extends BaseActivity {

    public interface TVMainActivityServiceListener {
        void onServiceConnectedReady();
    }

    private TVMainActivityServiceListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_main);
    }

    public void setListener(TVMainActivityServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnectedReady() {
        listener.onServiceConnectedReady();
    }
}
