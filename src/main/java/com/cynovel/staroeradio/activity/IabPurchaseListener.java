package com.cynovel.staroeradio.activity;

import com.cynovel.util.BugReporter.Log;
import com.cynovel.util.IABManagerListener;

class IabPurchaseListener implements IABManagerListener {
	
	final MainLayerActivity activity;
	
	IabPurchaseListener(MainLayerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onPurchaseFinished(String productID, PurchaseState state) {
		Log.i(activity.LOG_TAG, ">>>>>> onPurchaseFinished <<<<<<");
		Log.i(activity.LOG_TAG, "// productID = " + productID);
		Log.i(activity.LOG_TAG, "// state = " + state);
		
		
		// A null product ID also enters this block. If the state is not a success, PRO is cleared
		// and -1 is stored.
		if (productID == null ||
				productID.equals("com.cynovel.staroeradio.pro") ||
				productID.equals("com.cynovel.staroeradio.pro5") ||
				productID.equals("com.cynovel.staroeradio.pro15") ||
				productID.equals("com.cynovel.staroeradio.pro25") ||
				productID.equals("com.cynovel.staroeradio.pro40") ||
				productID.equals("com.cynovel.staroeradio.pro50") ||
				productID.equals("com.cynovel.staroeradio.pro200")) 
		{
						
			if (state == PurchaseState.PURCHASE_SUCCEDED || state == PurchaseState.PURCHASE_ALREADY_DONE) {
				
				activity.setPROVersion(true);
				
				// Each product maps to a fixed subscription index from 0 to 6, for example pro15
				// gives 2. -1 means no subscription.
				if (productID.equals("com.cynovel.staroeradio.pro"))
					activity.saveProVersionSubscribe(0);
				else if (productID.equals("com.cynovel.staroeradio.pro5"))
					activity.saveProVersionSubscribe(1);
				else if (productID.equals("com.cynovel.staroeradio.pro15"))
					activity.saveProVersionSubscribe(2);
				else if (productID.equals("com.cynovel.staroeradio.pro25"))
					activity.saveProVersionSubscribe(3);
				else if (productID.equals("com.cynovel.staroeradio.pro40"))
					activity.saveProVersionSubscribe(4);
				else if (productID.equals("com.cynovel.staroeradio.pro50"))
					activity.saveProVersionSubscribe(5);
				else if (productID.equals("com.cynovel.staroeradio.pro200"))
					activity.saveProVersionSubscribe(6);
				
					
			} else {
				activity.setPROVersion(false);
				activity.saveProVersionSubscribe(-1);
				
			}
		}
		
		
		// Runs for every product ID, including unrelated ones, showing the stored subscription and
		// then the interstitial.
		activity.showProVersionSubscribeResult(activity.getProVersionSubscribe());
		activity.showInterstitial();
				
	}
	
	@Override
	public void onInitializeFinished(boolean succed) {
		Log.i(activity.LOG_TAG, "Init IABManager " + (succed ? "succeded" : "error"));
		// Availability is checked whether or not initialization succeeded, but only while PRO is
		// off.
		if (!activity.isPROVersion()) {
			activity.checkProVersionSubscribeAvailable();
		}
		
	}
	
}
