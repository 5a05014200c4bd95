/*
 * Checks that each seek bar on the settings screen writes its value to Prefs. The bitrate is read
 * back straight after setProgress. Volume and the shutdown timer are read after the test calls
 * onStopTrackingTouch, as lifting a finger would. A timer value in minutes sets the label and an
 * AlarmManager alarm, and a value of 0 clears both.
 */
package com.cynovel.staroeradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.service.managers.AutoshutdownManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void barsStoreBitrateVolumeAndTheShutdownTimer() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		Prefs prefs = Prefs.getInstance(settings);
		assertEquals("Версия 2.6.31", ((TextView) settings.findViewById(R.id.versionTextView)).getText().toString());

		SeekBar bitrate = (SeekBar) settings.findViewById(R.id.bitSeekBar);
		// Step 1 is the starting bitrate. Step 0 stores 32 and step 2 stores 128.
		assertEquals(1, bitrate.getProgress());
		bitrate.setProgress(0);
		assertEquals(32, prefs.getCurrentBitrate());
		bitrate.setProgress(2);
		assertEquals(128, prefs.getCurrentBitrate());

		SeekBar volume = (SeekBar) settings.findViewById(R.id.volumeSeekBar);
		assertEquals(100, volume.getProgress());
		volume.setProgress(40);
		// Volume progress is a share of 100: progress 40 is stored as 0.4f.
		settings.onStopTrackingTouch(volume);
		assertEquals(0.4f, prefs.getCurrentVolume(), 0.001f);

		TextView label = (TextView) settings.findViewById(R.id.autoshutdown_label);
		assertEquals("Автовыключение не задано", label.getText().toString());
		SeekBar timer = (SeekBar) settings.findViewById(R.id.autoshutdownSeekBar);
		timer.setProgress(30);
		settings.onStopTrackingTouch(timer);
		assertEquals("Автовыключение через 30 мин.", label.getText().toString());
		long left = AutoshutdownManager.getTimeBeforeAutoshutdown();
		// The time left is read just after the timer is set, so it lies above 29 minutes and at
		// most 30. The next scheduled alarm fires at the stored shutdown time.
		assertTrue(left > 29 * 60000L && left <= 30 * 60000L);
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		assertEquals(prefs.getAutoshutdownTime(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

		// Progress 0 cancels the timer: no time is left and no alarm is scheduled.
		timer.setProgress(0);
		settings.onStopTrackingTouch(timer);
		assertEquals("Автовыключение не задано", label.getText().toString());
		assertEquals(0, AutoshutdownManager.getTimeBeforeAutoshutdown());
		assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
	}
}
