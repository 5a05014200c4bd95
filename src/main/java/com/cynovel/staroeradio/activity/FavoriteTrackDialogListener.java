/*
 * Dialog click handler that adds a track to the favorite playlist, or removes it from that
 * playlist, and then shows a short toast with the outcome. The playlist id comes from DBManager at
 * click time, and the track id and the choice between add and remove are fixed when the handler is
 * built.
 */
package com.cynovel.staroeradio.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.collection.managers.UserPlaylistsManager;

class FavoriteTrackDialogListener implements DialogInterface.OnClickListener {
	
	final MainLayerActivity activity;
	final boolean deleteTrack;
	final int trackId;
	
	FavoriteTrackDialogListener(MainLayerActivity activity, boolean deleteTrack, int trackId) {
		this.activity = activity;
		this.deleteTrack = deleteTrack;
		this.trackId = trackId;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the value 1 acts; the DialogInterface button constants are negative, so 1 is an
		// item index, and every other value falls through to the empty default.
		switch (which) {
		case 1: {
			UserPlaylistsManager userPlaylistsManager = new UserPlaylistsManager();
			int favoritePlaylistID = DBManager.sharedManager().getFavoriteId();
			// Removal shows its toast without looking at any result from deleteTrackFromPlaylist.
			if (deleteTrack) {
				userPlaylistsManager.deleteTrackFromPlaylist(trackId, favoritePlaylistID);
				Toast.makeText(activity, activity.getString(R.string.dell_favorit_treak), Toast.LENGTH_SHORT).show();
			    
			} else {
				// The boolean returned by insertTrackInPlaylist chooses between the success toast
				// and the error toast.
				if (userPlaylistsManager.insertTrackInPlaylist(trackId, favoritePlaylistID))
					Toast.makeText(activity, activity.getString(R.string.add_favorit_treak), Toast.LENGTH_SHORT).show();
				else 
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_add_favorit_treak), Toast.LENGTH_SHORT).show();
			}
			
			break;
		}
		default: {
			
			break;
		}
		}
		
	}
	
}
