/*
 * Builds and shows the player service's foreground notification, with the app name, the current
 * track and previous, play-pause and next buttons that broadcast the three action strings.
 * showTrayNotification must be given the SRPlayerService itself, since the builders cast the
 * stored context to it to read the track name and playing state and to call startForeground.
 * Lollipop and later get a MediaStyle notification tied to a fresh MediaSession, plus a channel on
 * Oreo and later; older versions get a NotificationCompat big-text notification. Each call reposts
 * under the same ID, replacing the previous notification.
 */
package com.cynovel.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cynovel.staroeradio.activity.MainLayerActivity;
import com.cynovel.staroeradio.service.SRPlayerService;
import com.cynovel.staroeradio.service.managers.PlaybackManager;
import com.cynovel.staroeradio.R;

public class NotificationsHelper {
	
	/**
	 * Shared by both builders, so each call replaces the notification already shown.
	 */
	public final static int SR_NOTIFICATION_ID = 111333;
	
	/**
	 * One action serves both play and pause; only the middle button's icon follows the playing
	 * state.
	 */
	public static final String PLAYBACK_PLAY_PAUSE = "com.cynovel.staroeradio.pause_playing";
	public static final String PLAYBACK_PLAY_NEXT = "com.cynovel.staroeradio.switch_song_to_next";
	public static final String PLAYBACK_PLAY_PREVIOUS = "com.cynovel.staroeradio.switch_song_to_previous";

	/**
	 * Single shared instance, so its context and session persist between calls.
	 */
	private static NotificationsHelper mInstance;
	/**
	 * Set by every showTrayNotification and cast to SRPlayerService by the builders, so any other
	 * Context fails with ClassCastException.
	 */
	private Context mContext;	
	/**
	 * Session behind the last posted notification, kept so the next call can release it.
	 */
	private MediaSession mMediaSession;

	private NotificationsHelper() {}
	
	public static NotificationsHelper getInstance() {

		if (mInstance == null) {
			mInstance = new NotificationsHelper();
		}
		return mInstance;
	}
	
	public void showTrayNotification(Context c) {
		mContext = c;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			createNewNotification();
		} else {
			createOldNotification();
		}
	}
	
	private void createOldNotification() {
		NotificationCompat.Builder mBuilder;
		
		String appName = mContext.getString(R.string.app_name);
		String trackName = getCurrentTrackName();
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(mContext, MainLayerActivity.class);

        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setAction(Intent.ACTION_MAIN);
        
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent resultPendingIntent =
            PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        
        ///Intent to pause playing
		Intent iPlayPause = new Intent(PLAYBACK_PLAY_PAUSE);
        // Request codes 0, 1 and 2 give each button its own PendingIntent; flags 0 reuse an
        // existing matching one unchanged.
        PendingIntent pPause = PendingIntent.getBroadcast(mContext, 0, iPlayPause, 0);

		///Intent to switch to next song
       	Intent iNext = new Intent(PLAYBACK_PLAY_NEXT);
        PendingIntent pNext = PendingIntent.getBroadcast(mContext, 1, iNext, 0);
        
        ///Intent to switch to previous song
       	Intent iPrevious = new Intent(PLAYBACK_PLAY_PREVIOUS);
        PendingIntent pPrevious = PendingIntent.getBroadcast(mContext, 2, iPrevious, 0);
		
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(trackName);
        
        mBuilder = new NotificationCompat.Builder(mContext)
        .setSmallIcon(com.cynovel.staroeradio.R.drawable.ic_launcher)
        .setAutoCancel(true)
        .setContentIntent(resultPendingIntent)
        .setContentTitle(appName)
        .setPriority(Notification.PRIORITY_MAX)
        .setStyle(bigTextStyle);
        
        // The middle button shows pause while playing and play otherwise; both send
        // PLAYBACK_PLAY_PAUSE.
        if (isPlayerPlaying()) {
            mBuilder.addAction(com.cynovel.staroeradio.R.drawable.back, "",pPrevious)
            .addAction(com.cynovel.staroeradio.R.drawable.pause,"",pPause)
            .addAction(com.cynovel.staroeradio.R.drawable.next, "",pNext);
		} else {
            mBuilder.addAction(com.cynovel.staroeradio.R.drawable.back, "",pPrevious)
            .addAction(com.cynovel.staroeradio.R.drawable.play,"",pPause)
            .addAction(com.cynovel.staroeradio.R.drawable.next, "",pNext);
		}
           
        // Posted through startForeground, which keeps the service in the foreground while the
        // notification shows.
        Notification notification = mBuilder.build();
        
        ((SRPlayerService)mContext).startForeground(SR_NOTIFICATION_ID, notification);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void createNewNotification() {

        String CHANNEL_ID = null;
        // Channels exist only from Oreo; on earlier versions CHANNEL_ID stays null and selects the
        // channel-less builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = "channel_staroeradio_01";
            NotificationChannel channel = new NotificationChannel(
                    "channel_staroeradio_01",
                    "channel_staroeradio",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel.setDescription("Staroe Radio");
            channel.enableLights(false);
            channel.enableVibration(false);
            // No sound, lights, vibration or badge, so reposting on each update stays silent.
            channel.setSound(null, null);
            channel.setShowBadge(false);

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }


        String appName = mContext.getString(R.string.app_name);
		String trackName = getCurrentTrackName();
		// MediaSession needs a non-empty tag, and the name is also the title, so a missing track
		// (or the informer's empty name after a failed update) shows as a dash.
		if (trackName == null || trackName.isEmpty())
			trackName = "-";
		
		// The session of the notification this one replaces is released.
		if (mMediaSession != null)
			mMediaSession.release();
		final MediaSession mediaSession = new MediaSession(mContext, trackName);
		mMediaSession = mediaSession;
	    
		MediaMetadata metaData = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, trackName).build();
		
	    mediaSession.setMetadata(metaData);
	    mediaSession.setActive(true);
	    // Transport commands sent to the session reach this empty callback and do nothing; the
	    // notification buttons act through broadcasts instead.
	    mediaSession.setCallback(new MediaSession.Callback() {
	    });
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		
        ///Intent to pause playing
		Intent iPlayPause = new Intent(PLAYBACK_PLAY_PAUSE);
		// Explicit class, so each broadcast is delivered straight to NotificationButtonsReciever.
		iPlayPause.setClass(mContext, NotificationButtonsReciever.class);
        PendingIntent pPause = PendingIntent.getBroadcast(mContext, 0, iPlayPause, 0);

		///Intent to switch to next song
       	Intent iNext = new Intent(PLAYBACK_PLAY_NEXT);
       	iNext.setClass(mContext, NotificationButtonsReciever.class);
        PendingIntent pNext = PendingIntent.getBroadcast(mContext, 1, iNext, 0);
        
        ///Intent to switch to previous song
       	Intent iPrevious = new Intent(PLAYBACK_PLAY_PREVIOUS);
       	iPrevious.setClass(mContext, NotificationButtonsReciever.class);
        PendingIntent pPrevious = PendingIntent.getBroadcast(mContext, 2, iPrevious, 0);
		
        // Playback type 1001 shows no prev/play/next actions
        Notification.MediaStyle mediaStyle;
        if (getPlaybackType() == PlaybackManager.PLAYBACK_TYPE_RADIO) {
        	mediaStyle = new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken());
        } else {
        	// Compact indices 0, 1 and 2 are the prev, play/pause and next actions, added in that
        	// order below.
        	mediaStyle = new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2);
        }
        
        Intent resultIntent = new Intent(mContext, MainLayerActivity.class);

        // CLEAR_TOP removes any activities above an existing MainLayerActivity in its task;
        // NEW_TASK is required when starting from a service context.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent resultPendingIntent =
            PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification.Builder builder;
        // True only before Oreo. On API 24, for example, CHANNEL_ID is null and 24 < 26, so the
        // channel-less builder is used.
        boolean withoutChannel = (CHANNEL_ID == null) & (Build.VERSION.SDK_INT < Build.VERSION_CODES.O);
        if (withoutChannel) {
        	builder = new Notification.Builder(mContext);
        } else {
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        }
        
        // setOnlyAlertOnce stops reposts under the same ID from alerting again.
        builder.setShowWhen(false)
        .setPriority(Notification.PRIORITY_MAX)
        .setStyle(mediaStyle)
        .setContentIntent(resultPendingIntent)
        .setContentText(trackName)
        .setOnlyAlertOnce(true)
        .setContentTitle(appName);
        

        // Before Marshmallow the launcher icon is decoded to a Bitmap, since setLargeIcon with an
        // Icon needs API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        	builder.setSmallIcon(com.cynovel.staroeradio.R.drawable.ic_launcher);
        	builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), com.cynovel.staroeradio.R.drawable.ic_launcher));
        } else {

        	builder.setSmallIcon(com.cynovel.staroeradio.R.drawable.stop);
            builder.setLargeIcon(Icon.createWithResource(mContext, com.cynovel.staroeradio.R.drawable.ic_launcher));
        }
        
        if (getPlaybackType() != PlaybackManager.PLAYBACK_TYPE_RADIO) {
        	builder.addAction(com.cynovel.staroeradio.R.drawable.back, "prev", pPrevious);
        	
        	if (isPlayerPlaying()) {
        		builder.addAction(com.cynovel.staroeradio.R.drawable.pause, "pause", pPause);
        	} else {
        		builder.addAction(com.cynovel.staroeradio.R.drawable.play, "play", pPause);
        	}
        	
        	builder.addAction(com.cynovel.staroeradio.R.drawable.next, "next", pNext);
        }
        
        Notification notification = builder.build();
        
        ((SRPlayerService)mContext).startForeground(SR_NOTIFICATION_ID, notification);

	}
	
	/**
	 * Read fresh on each build, so the style and buttons follow the playback type of that moment.
	 */
	private int getPlaybackType(){
		return PlaybackManager.currentPlaybackType();
	}
	
	/**
	 * The Lollipop path turns a null or empty name into a dash; the older path uses it as
	 * returned.
	 */
	private String getCurrentTrackName() {
		return ((SRPlayerService)mContext).getCurrentTrackName();

	}

	private boolean isPlayerPlaying() {

		return ((SRPlayerService)mContext).isPlayerPlaying();
	}
}
