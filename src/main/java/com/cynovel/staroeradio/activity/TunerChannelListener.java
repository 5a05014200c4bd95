package com.cynovel.staroeradio.activity;

import com.cynovel.staroeradio.views.TunerView;

/**
 * Forwards a channel change made by hand on the tuner view to the activity.
 */
class TunerChannelListener implements TunerView.TunerViewListener {

	final MainLayerActivity activity;
	
	TunerChannelListener(MainLayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void tunerViewManualChangedChannel() {
		activity.tunerChannelManualChanged();
	}
	
}
