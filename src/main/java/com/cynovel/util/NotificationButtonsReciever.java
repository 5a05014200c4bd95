/*
 * Receives the notification button broadcasts and forwards each action to the running player
 * service. It only peeks at an existing binding, so it never starts the service. A null binder or
 * any other exception is caught and printed. The action is compared against the three
 * NotificationsHelper constants.
 */
package com.cynovel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cynovel.staroeradio.service.SRPlayerService;

public class NotificationButtonsReciever extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			
			Intent i = new Intent(context, SRPlayerService.class);
			SRPlayerService.SRPLayerServiceBinder binder = (SRPlayerService.SRPLayerServiceBinder) peekService(context, i);
			SRPlayerService service = binder.getService();
			
			String action = intent.getAction();
			Log.d(getClass().getName(), "NotificationButtonsReciever action ===> " + action);

			if (service == null) {
				return;
			}
			
			// A broadcast without an action throws here and is caught below.
			if (action.equals(NotificationsHelper.PLAYBACK_PLAY_PAUSE)) {
				service.collectionPlaybackPlayPauseAction();
            }
            if (action.equals(NotificationsHelper.PLAYBACK_PLAY_NEXT)) {
            	service.collectionPlaybackNextAction();
            }
            if (action.equals(NotificationsHelper.PLAYBACK_PLAY_PREVIOUS)) {
            	service.collectionPlaybackPrevAction();
            }
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
