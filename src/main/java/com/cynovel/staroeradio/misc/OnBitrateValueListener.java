/*
 * Callback telling a listener the new bitrate level.
 */
package com.cynovel.staroeradio.misc;

public interface OnBitrateValueListener {

	public void onBitrateChanged(int new_level);
}
