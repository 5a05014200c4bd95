/*
 * Callback interface with one method for a successful update and one for a failed update.
 */
package com.cynovel.staroeradio.collection.managers.listeners;

public interface UserPlaylistsManagerListener {
	public void updateSucceded();
	public void updateFailed();
}
