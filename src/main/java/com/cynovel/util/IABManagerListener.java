/*
 * Callbacks from IABManager when billing setup ends and for each purchase outcome, typed by
 * PurchaseState.
 */
package com.cynovel.util;

public interface IABManagerListener {
	public abstract void onInitializeFinished(boolean bSuccess);
	
	public abstract void onPurchaseFinished(String productID, PurchaseState purchaseState);
	
	public enum PurchaseState {
		PURCHASE_SUCCEDED,
		PURCHASE_FAILED,
		PURCHASE_CANCELLED,
		PURCHASE_ALREADY_DONE
	}

}
