/*
 * Seek bar listener that moves playback to the time carried by each progress update, by calling
 * PlaybackManager.seekTo with that time.
 */
package com.cynovel.staroeradio.activity;

import com.cynovel.staroeradio.collection.views.SeekBarTime;
import com.cynovel.staroeradio.managers.PlaybackManager;

class SeekBarProgressListener implements SeekBarTime.OnUpdataProgressListener {
	
	final MainLayerActivity activity;
	
	SeekBarProgressListener(MainLayerActivity activity) {
		this.activity = activity;
	}
	
	
	@Override
	public void run(SeekBarTime.OnUpdataProgress onUpdataProgress) {
		PlaybackManager.seekTo(onUpdataProgress.getProgressTime());
		
	}
	
	
}
