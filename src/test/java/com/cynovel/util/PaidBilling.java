package com.cynovel.util;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/** Tests only: the billing stand-in answers that a product is owned, for the billing set up next. */
public class PaidBilling {

	public static void own(String sku) throws Exception {
		IABManager.initialize(RuntimeEnvironment.getApplication(), "", new IABManagerListener() {
			public void onInitializeFinished(boolean success) {
			}

			public void onPurchaseFinished(String productID, PurchaseState state) {
			}
		});
		IABManager.destroy(false);
		Field helper = IABManager.class.getDeclaredField("m_iabHelper");
		helper.setAccessible(true);
		((IabHelper) helper.get(IABManager.sharedInstance())).mInventory.mOwnedSkus.add(sku);
	}
}
