/*
 * Schedules a one-shot ACTION_AUTOSHUTDOWN broadcast through AlarmManager, cancels it, and reports
 * how much time is left. The scheduled wall-clock time is kept in Prefs, and
 * getTimeBeforeAutoshutdown answers from that stored value rather than from the alarm itself. A
 * stored -1 marks that no shutdown is pending.
 */
package com.cynovel.staroeradio.service.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.util.BugReporter.Log;

public class AutoshutdownManager {

    public static String ACTION_AUTOSHUTDOWN = "com.cynovel.staroeradio.ACTION_AUTOSHUTDOWN";

    public static void launchAutoshutdownAfter(int minutes){

        Intent intent = new Intent();
        intent.setAction(ACTION_AUTOSHUTDOWN);

        // Request code 0 and an intent carrying only this action build the same PendingIntent that
        // cancelAutoshutdown builds. Setting it again therefore replaces an earlier alarm instead
        // of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(SRApplication.getContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) SRApplication.getContext().getSystemService(Context.ALARM_SERVICE);

        // Absolute epoch milliseconds, as RTC_WAKEUP expects; for 30 minutes this is now + 1 800
        // 000.
        long shutdownTime = System.currentTimeMillis() + (minutes * 60 * 1000);

        alarmManager.set(AlarmManager.RTC_WAKEUP, shutdownTime, pendingIntent);

        Prefs.getInstance(SRApplication.getContext()).setAutoshutdownTime(shutdownTime);

        Log.i("AutoshutdownManager", "Launched shutdown after " + minutes + " min.");
    }

    public static void cancelAutoshutdown(){

        Intent intent = new Intent();
        intent.setAction(ACTION_AUTOSHUTDOWN);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(SRApplication.getContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) SRApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        Prefs.getInstance(SRApplication.getContext()).setAutoshutdownTime(-1L);

        Log.i("AutoshutdownManager", "Cancel shutdown.");
    }

    public static long getTimeBeforeAutoshutdown(){

        long shutdownTime = Prefs.getInstance(SRApplication.getContext()).getAutoshutdownTime();

        // Zero and -1 both mean no shutdown is scheduled.
        if(shutdownTime > 0){

            long timeBeforeShutdown = shutdownTime - System.currentTimeMillis();

            // A stored time already in the past is cleared through cancelAutoshutdown, so later
            // calls return 0 straight from the first branch.
            if(timeBeforeShutdown < 0) {
                cancelAutoshutdown();
                return 0;
            }
            else return timeBeforeShutdown;
        }
        return 0;
    }
}
