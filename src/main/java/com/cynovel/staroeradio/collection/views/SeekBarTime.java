/*
 * Combines a seek bar with current-time and total-time labels, all in milliseconds and shown as
 * hh:mm:ss. Playback code calls setMax with the duration and setProgress as time moves, and a
 * duration of zero disables the bar and blanks both labels. While the user drags,
 * m_flagMovingSlider blocks setProgress so the thumb is not pulled back. On release, the chosen
 * position goes to the listener set with setOnNewProgressListener.
 */
package com.cynovel.staroeradio.collection.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynovel.staroeradio.R;

import java.util.EventListener;

public class SeekBarTime extends LinearLayout {

	private SeekBar m_seekBarTimeMusic = null;
	private TextView m_txtTimeNow = null;
	private TextView m_txtTimeEnd = null;
	
	private OnUpdataProgressListener m_onUpdataProgressListener = null;
	/**
	 * True from the start to the end of a user drag.
	 */
	private boolean m_flagMovingSlider = false;

	/**
	 * Inflates the bar layout into this view itself and fills the parent.
	 */
	public SeekBarTime(Context context) {

		super(context);

		LayoutInflater inflater = (LayoutInflater)super.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_seek_bar_time, this);

		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(param);
		setPadding(0, 0, 0, 0);

		m_seekBarTimeMusic = (SeekBar) findViewById(R.id.viewSeekBarTime_seekBarTimeMusic);
		m_txtTimeNow = (TextView) findViewById(R.id.viewSeekBarTime_txtTimeNow);
		m_txtTimeEnd = (TextView) findViewById(R.id.viewSeekBarTime_txtTimeEnd);
		m_seekBarTimeMusic.setOnSeekBarChangeListener(onSeekBarChange);
	}
	
	public void setSecondaryProgress(int msec) {
	}
	
	/**
	 * Ignored while the bar is disabled (duration 0) or being dragged. Values past the duration
	 * are clamped; for example, max 180000 and msec 185000 set the bar to 180000, shown as
	 * 00:03:00.
	 */
	public void setProgress(int msec) {
		
		if(m_seekBarTimeMusic.isEnabled()){
			if(!m_flagMovingSlider){
				
				if(msec > m_seekBarTimeMusic.getMax()){
					msec = m_seekBarTimeMusic.getMax();
				}
				m_txtTimeNow.setText(msecToTime(msec));
				m_seekBarTimeMusic.setProgress(msec);
			}
		}		
	}
	
	public void setMax(int msec) {
		//if not the same value
		if(msec != m_seekBarTimeMusic.getMax()){
			m_seekBarTimeMusic.setMax(msec);
			// A zero duration disables the bar and blanks the labels, which also makes setProgress
			// and the drag report do nothing. Any other value re-enables the bar and shows the
			// total.
			if(msec == 0){
				if(m_seekBarTimeMusic.isEnabled()){
					m_seekBarTimeMusic.setEnabled(false);
					m_txtTimeEnd.setText("");
					m_txtTimeNow.setText("");
					setSecondaryProgress(0);
				}
			}else{
				if(!m_seekBarTimeMusic.isEnabled()){
					m_seekBarTimeMusic.setEnabled(true);
				}
				m_txtTimeEnd.setText(msecToTime(msec));
			}
		}
	}
	
	/**
	 * Event carrying the position, in milliseconds, where the user released the thumb.
	 */
	public class OnUpdataProgress
	{	
		private int m_time = 0;
		
		public OnUpdataProgress(int time) {
			m_time = time;
		}
		
		public int getProgressTime() {
			return m_time;
		}
	}
	
	public interface OnUpdataProgressListener extends EventListener {
		 public void run(OnUpdataProgress event);
	}
	 
	 public void setOnNewProgressListener(OnUpdataProgressListener listener)
	 {
		 m_onUpdataProgressListener = listener;
	 }

	SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
			// Updates the current-time label on every change, including while dragging, so the
			// label follows the thumb.
			m_txtTimeNow.setText(msecToTime(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar sb) {
			m_flagMovingSlider = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar sb) {
			// Reports only when a duration is set; the flag is cleared afterwards so setProgress
			// takes effect again.
			if(m_seekBarTimeMusic.getMax() > 0){
				//Call Event
				m_onUpdataProgressListener.run(new OnUpdataProgress(sb.getProgress()));
			}
			m_flagMovingSlider = false;
		}

	};
	
	/**
	 * Each division is on ints and truncates before Math.ceil sees it. For example, 3725000 ms
	 * gives 62 minutes, 3725 - 3720 = 5 seconds, 1 hour and 62 - 60 = 2 minutes, formatted as
	 * 01:02:05. Each part is zero-padded to at least two digits.
	 */
	private String msecToTime(int msec) {
    	//Minutes
    	int minutes = (int)Math.ceil(Math.ceil(msec/(60000)));
		    	
    	//Seconds
    	int msecRemainder = (int)Math.ceil((msec/1000) - (minutes*60));
    	String seconds = msecRemainder+"";
    	while (seconds.length() < 2){ seconds = "0" + seconds;  }
    	
    	//Hours
    	int hours = (int)Math.ceil(minutes/60);
    	String mins = (minutes-(hours*60))+"";
    	while (mins.length() < 2){ mins = "0" + mins;  }
    	
    	String hrs = hours+"";
    	while (hrs.length() < 2){ hrs = "0" + hrs;  }
    	
    	return hrs + ":" + mins + ":" + seconds;
    }
}
