package com.cynovel.staroeradio.activity;

import com.cynovel.staroeradio.managers.PlaybackManager;

class SeekBarUpdater implements Runnable {
	
	final MainLayerActivity activity;
	
	SeekBarUpdater(MainLayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		
		int currentProgress = PlaybackManager.getCurrentProgress();
		int durationTime    = PlaybackManager.getDurationTime();
		
		if (activity.m_SeekBar != null) {
			// An unknown duration (0) or a negative progress resets the bar to 0/0 instead of
			// leaving a stale position.
			if (durationTime > 0 && currentProgress >= 0) {
				activity.m_SeekBar.setMax(durationTime);
				activity.m_SeekBar.setProgress(currentProgress);
			} else {
				activity.m_SeekBar.setMax(0);
				activity.m_SeekBar.setProgress(0);
			}
		}
		
		// Reschedules itself every 1000 ms while playback is not radio. For radio the loop ends
		// after this run.
		if (!PlaybackManager.isCurrentPlaybackRadio()) {
			activity.m_DurationTimeLabel.postDelayed(activity.updateSeekBar, 1000);
		}
		
	}
	
}
