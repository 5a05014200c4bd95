/*
 * Application subclass that keeps a static reference to itself and sets up app-wide services at
 * startup: Realm storage, audiopedia data, the error reporter and optional full session logging.
 * Static getters give the reporter and the application context to code that holds no Context.
 */
package com.cynovel.staroeradio;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.cynovel.staroeradio.audiopedia.AudiopediaCollectionManager;
import com.cynovel.staroeradio.misc.CommonDefs;
import com.cynovel.util.BugReporter.ErrorReporter;
import com.cynovel.util.BugReporter.Log;

import io.realm.Realm;

public class SRApplication extends MultiDexApplication {
    // instance data
    private static ErrorReporter mErrorReporter = null;
    private static Application sInstance = null;

    /**
     * The recipient list is chosen at class load by the CommonDefs.RELEASE flag and handed to the
     * ErrorReporter in onCreate.
     */
    private static final String[] STR_EMAIL_ADDRESSES = CommonDefs.RELEASE ?
	    new String[] { "reports@mail.example" } : new String[] {
	    "developer@mail.example" };

    @Override
    public void onCreate() {
	super.onCreate();

	// Assigned first so getContext works for anything called later in onCreate; before this line
	// runs, getContext throws NullPointerException.
	sInstance = this;

	// init save storage
	Realm.init(this);

	// loading audiopedia data
	AudiopediaCollectionManager.getInstance();

	// init ErrorReporter
	mErrorReporter = ErrorReporter.getInstance(getApplicationContext(),
		STR_EMAIL_ADDRESSES);

	// write full log session if enabled in CommonDefs
	if (CommonDefs.WRITE_FULL_SESSION_LOG)
	    Log.startDirectLogSession(getApplicationContext());
    }

    /**
     * Returns null until onCreate has run.
     */
    public static ErrorReporter getErrorReporter() {
	return mErrorReporter;
    }

    public static Context getContext() {
	return sInstance.getApplicationContext();
    }

    @Override
    public void onLowMemory() {
	super.onLowMemory();
	Log.i("WARNING!!!", "onLowMemory");
	System.gc();
    }
}
