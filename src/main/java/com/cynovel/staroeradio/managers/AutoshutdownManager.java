/*
 * Schedules, cancels and reports a single app-wide auto-shutdown alarm. launchAutoshutdownAfter
 * sets an RTC_WAKEUP alarm that broadcasts ACTION_AUTOSHUTDOWN and records the target wall-clock
 * time in Prefs. cancelAutoshutdown removes the alarm and stores -1. getTimeBeforeAutoshutdown
 * reads only the stored time, so it reports the preference rather than querying the alarm.
 */
package com.cynovel.staroeradio.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.util.BugReporter.Log;

public class AutoshutdownManager {

    public static String ACTION_AUTOSHUTDOWN = "com.cynovel.staroeradio.ACTION_AUTOSHUTDOWN";

    public static void launchAutoshutdownAfter(int minutes) {
        Intent alarmIntent = new Intent();
        alarmIntent.setAction(ACTION_AUTOSHUTDOWN);
        // Request code 0 with the same action yields a matching PendingIntent on every call. A new
        // launch therefore replaces any earlier alarm, and cancelAutoshutdown can find it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(SRApplication.getContext(), 0,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) SRApplication.getContext()
                .getSystemService(SRApplication.getContext().ALARM_SERVICE);
        // For 15 minutes the alarm fires 15 * 60 * 1000 = 900000 ms after now.
        long autoshutdownTime = System.currentTimeMillis() + minutes * 60 * 1000;
        alarmManager.set(AlarmManager.RTC_WAKEUP, autoshutdownTime, pendingIntent);
        Prefs.getInstance(SRApplication.getContext()).setAutoshutdownTime(autoshutdownTime);
        Log.i("AutoshutdownManager", "Launched shutdown after " + minutes + " min.");
    }

    public static void cancelAutoshutdown() {
        Intent alarmIntent = new Intent();
        alarmIntent.setAction(ACTION_AUTOSHUTDOWN);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(SRApplication.getContext(), 0,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) SRApplication.getContext()
                .getSystemService(SRApplication.getContext().ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Prefs.getInstance(SRApplication.getContext()).setAutoshutdownTime(-1L);
        Log.i("AutoshutdownManager", "Cancel shutdown.");
    }

    public static long getTimeBeforeAutoshutdown() {
        long autoshutdownTime = Prefs.getInstance(SRApplication.getContext()).getAutoshutdownTime();
        // Both zero and the -1 cancel marker mean no shutdown is pending, so 0 is returned.
        if (autoshutdownTime > 0L) {
            long timeBeforeAutoshutdownTime = autoshutdownTime - System.currentTimeMillis();
            // A stored time already in the past is treated as stale: the alarm and the preference
            // are cleared and 0 is returned.
            if (timeBeforeAutoshutdownTime < 0L) {
                cancelAutoshutdown();
                return 0L;
            } else {
                return timeBeforeAutoshutdownTime;
            }
        }

        return 0L;
    }

}
