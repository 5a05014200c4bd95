/*
 * Callbacks for a stream player's connection, error, completion and finish events.
 */
package com.cynovel.staroeradio.player;

public interface StreamPlayerListener {

    void onPlayerConnected();
    void onPlayerConnecting();
    void onPlayerError();
    void onPlayerCompleted();
    void onPlayerFinished();

}
