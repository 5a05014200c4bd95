/*
 * Builds a `SeekBarTime` in a bare activity and checks that it formats times, ignores playback
 * updates while the bar is dragged, and reports the position where the drag ends to its listener.
 */
package com.cynovel.staroeradio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.collection.views.SeekBarTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The track's seek bar shows now/end as HH:MM:SS and hands on the time where a drag ends. */
@RunWith(RobolectricTestRunner.class)
public class SeekBarTimeTest {

    @Test
    public void showsTimesAndHandsOnTheDraggedPosition() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SeekBarTime bar = new SeekBarTime(activity);
        SeekBar seekBar = bar.findViewById(R.id.viewSeekBarTime_seekBarTimeMusic);
        TextView now = bar.findViewById(R.id.viewSeekBarTime_txtTimeNow);
        TextView end = bar.findViewById(R.id.viewSeekBarTime_txtTimeEnd);
        final int[] sought = new int[1];
        bar.setOnNewProgressListener(event -> sought[0] = event.getProgressTime());

        // 3,725,000 ms is 3,725 s, which is 1 h 2 min 5 s, shown as "01:02:05"; 185,000 ms is 3
        // min 5 s.
        bar.setMax(3725000);
        bar.setProgress(185000);
        assertEquals("01:02:05", end.getText().toString());
        assertEquals("00:03:05", now.getText().toString());

        SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(600000);
        // A playback update that arrives mid-drag must not override the dragged position.
        bar.setProgress(200000);
        drag.onStopTrackingTouch(seekBar);
        // When the drag stops, the seek bar's 600,000 ms goes to the listener and shows as
        // 00:10:00.
        assertEquals(600000, sought[0]);
        assertEquals("00:10:00", now.getText().toString());

        // A maximum of 0 disables the bar and clears the end time.
        bar.setMax(0);
        assertFalse(seekBar.isEnabled());
        assertEquals("", end.getText().toString());
    }
}
