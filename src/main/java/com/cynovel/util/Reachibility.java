/*
 * Classifies the current connection as Wi-Fi, mobile or none. currentStatus scans every network
 * the ConnectivityManager reports and returns at the first connected one whose type name is WIFI
 * or MOBILE. The three boolean helpers each rescan through currentStatus, so repeated calls repeat
 * the work.
 */
package com.cynovel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cynovel.staroeradio.SRApplication;

public class Reachibility {

	/**
	 * Status codes returned by currentStatus; REACHABLE_VIA_3G covers any connected mobile
	 * network.
	 */
	public final static int NOT_REACHABLE = 1;
	public final static int REACHABLE_VIA_WIFI = 2;
	public final static int REACHABLE_VIA_3G = 3;
	
	public static int currentStatus() {
		ConnectivityManager connectivityManager = 
				(ConnectivityManager)SRApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return NOT_REACHABLE;
		}

        NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
        if (networks == null) {
        	return NOT_REACHABLE;
        }
        
        // When both are connected, array order decides: the first connected WIFI or MOBILE entry
        // wins. Other types, such as ethernet, leave the result at NOT_REACHABLE.
        for (NetworkInfo netInfo : networks) {
        	if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
        		if (netInfo.isConnected()) {
        			Log.w("SR",  "Reachibility>>> WIFI connection found");
        			return REACHABLE_VIA_WIFI;
        		}
			}

        	if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
        		if (netInfo.isConnected()) {
        			Log.w("SR",  "Reachibility>>> 3G connection found");
        			return REACHABLE_VIA_3G;
        		}
			}
        }
        
		return NOT_REACHABLE;
	}
	
	public static boolean isInternetConnectionAvailable() {
		return currentStatus() != NOT_REACHABLE;
	}
	
	public static boolean isInternetConnectionAvailableViaWifi() {
		return currentStatus() == REACHABLE_VIA_WIFI;
	}

	public static boolean isInternetConnectionAvailableVia3G() {
		return currentStatus() == REACHABLE_VIA_3G;
	}
}
