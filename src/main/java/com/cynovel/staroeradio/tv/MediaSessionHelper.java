/*
 * Keeps one process-wide MediaSessionCompat reference so separate components can share it:
 * getInstance lazily creates the holder, setmSession stores a session, and release frees it and
 * empties the slot.
 */
package com.cynovel.staroeradio.tv;

import android.support.v4.media.session.MediaSessionCompat;

public class MediaSessionHelper {
    private static MediaSessionHelper mInstance = null;
    private MediaSessionHelper(){}
    public static MediaSessionHelper getInstance(){
        if(mInstance == null)
            mInstance = new MediaSessionHelper();
        return mInstance;
    }

    private MediaSessionCompat mSession = null;

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public void release(){
        mSession.release();
        mSession = null;
    }
}
