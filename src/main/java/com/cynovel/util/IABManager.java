/*
 * Wraps IabHelper as a lazily created, process-wide singleton for in-app billing. initialize must
 * come first: it stores the context and key, replaces the listener list with one holding the given
 * listener, and creates the instance. The constructor starts setup and then an inventory query,
 * which reports each owned SKU as already purchased before signalling that initialization
 * finished. purchaseProduct launches the purchase flow and reports its outcome to the same static
 * listeners, and the activity must forward its results through handleActivityResult. destroy
 * disposes the helper and clears all static state; when reference counting is enabled, it does so
 * only once the count reaches zero.
 */
package com.cynovel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cynovel.staroeradio.misc.CommonDefs;
import com.cynovel.util.BugReporter.Log;
import com.cynovel.util.IABManagerListener.PurchaseState;

import java.util.ArrayList;
import java.util.List;

public class IABManager {

	private static Context s_context;
	private static String s_publicKey;
	
	/**
	 * Stays null when the instance was built without a context or key; the methods that use it
	 * check for that.
	 */
	private IabHelper m_iabHelper;
	private static IABManager s_sharedManager;
	/**
	 * Owned SKUs from the startup inventory query; null until that query delivers an inventory.
	 */
	private List<String> m_purchasedProducts;
	/**
	 * Shared by every caller: initialize replaces the list, dropping listeners added before, and
	 * once destroy sets it to null, add and remove do nothing.
	 */
	private static List<IABManagerListener> s_managerListeners;
	private boolean m_canBuyProducts;
    private boolean m_launchedPurchasing = false;
	/**
	 * Incremented by every initialize, decremented by destroy only when
	 * CommonDefs.USE_IAB_MANAGER_ARC is set.
	 */
	private static int sReferencesCount;
	
	private void initializeFinished(boolean bCanBuy) {
		m_canBuyProducts = bCanBuy;
		if (s_managerListeners != null) {	
			for (IABManagerListener managerListener : s_managerListeners) {
				managerListener.onInitializeFinished(bCanBuy);
			}
		}
	}
	
	/**
	 * The flag is cleared before listeners run, so they already see purchasingLaunched() as false.
	 */
	private void purchaseFinished(String productID, PurchaseState purchaseState) {
        markPurchasingLaunched(false);
		if (s_managerListeners != null) {	
			for (IABManagerListener managerListener : s_managerListeners) {
				managerListener.onPurchaseFinished(productID, purchaseState);
			}
		}
	}
	
	private IABManager(Context context, String publicKey) {
		// No helper is created and listeners hear false at once; sharedInstance still caches this
		// instance, so billing stays unavailable until destroy clears it.
		if (context == null || publicKey == null) {
			Log.i("IAB", "Can not create instance without initialization.");
			initializeFinished(false);
			return;
		}
		
		m_iabHelper = new IabHelper(context, publicKey);		
		m_iabHelper.enableDebugLogging(true);
		m_canBuyProducts = false;
		
		m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.i("IAB", "Problem setting up In-app Billing: " + result);
					initializeFinished(false);
				}
				else {
					Log.i("IAB", "Setup successful. Querying inventory.");
					try {
						m_iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
							public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
								Log.i("IAB", "Inventory received result " + result);
								if (result.isFailure()) {
									Log.i("IAB", "Failed to query inventory: " + result);
								}
								else {
									Log.i("IAB", "Query inventory was successful.");
								}
								
								// An inventory is used whenever one arrives, even after a failed
								// result, and initialization counts as successful exactly when one
								// was received.
								if (inventory != null) {
									m_purchasedProducts = inventory.getAllOwnedSkus();
									
									if (m_purchasedProducts != null) {
										for (String skuId: m_purchasedProducts) {
											Log.i("IAB", "Product " + skuId + " already purchased");
											
											purchaseFinished(skuId, PurchaseState.PURCHASE_ALREADY_DONE);
										}	
									}
								}
								
								initializeFinished(inventory != null);
							}
						});
					}
					catch(IllegalStateException ex) {
						Log.e("IAB", "Setup error. Querying inventory.", ex);
						initializeFinished(false);
					}
					catch(Exception e) {
						Log.e("IAB", "Setup error. Querying inventory.", e);
						initializeFinished(false);
					}
				}
			}
		});
	}
	
	public static void initialize(Context context, String publicKey, IABManagerListener managerListener) {
		s_publicKey = publicKey;
		s_managerListeners = new ArrayList<IABManagerListener>();
		s_managerListeners.add(managerListener);
		s_context = context;
        // Creates the instance only if none exists; a later initialize with another context or key
        // does not rebuild it.
        sharedInstance();
		sReferencesCount++;
		Log.i("IAB", "Increment count references: " + sReferencesCount);
	}

    public static void destroy() {
		destroy(true);
    }
	/**
	 * Releases only when withoutArc is true. With reference counting on and two initialize calls,
	 * the first destroy() leaves the count at 1 and keeps everything; the second reaches 0 and
	 * releases.
	 */
	public static void destroy(boolean withoutArc) {
		boolean releaseIt = true;
		if (CommonDefs.USE_IAB_MANAGER_ARC) {
			sReferencesCount--;
			releaseIt = sReferencesCount == 0;
			Log.i("IAB", "Decrement count references: " + sReferencesCount);
		}
		
		if (releaseIt && withoutArc) {
			IabHelper iabHelper = sharedInstance().getIABHelper();			
			if (iabHelper != null) {
				iabHelper.dispose();
			}
			s_managerListeners = null;
			s_publicKey = null;
			s_sharedManager = null;	
			s_context = null;
		}
    }
	
	private IabHelper getIABHelper() {
		return m_iabHelper;
	}
	
	public static IABManager sharedInstance() {
		if (s_sharedManager == null) {
			s_sharedManager = new IABManager(s_context, s_publicKey);
		}
		
		return s_sharedManager;
	}

	/**
	 * Reflects only the startup inventory; false before that query returns or when no inventory
	 * arrived.
	 */
	public boolean productIsAlreadyPurchased(String productID) {
		if (m_purchasedProducts != null) {
			return m_purchasedProducts.contains(productID);
		}
		
		return false;
	}
	
	public boolean canBuyProducts() {
		return m_canBuyProducts;
	}

	public void purchaseProduct(Activity activity, final String productID) {
		IABManager.sharedInstance();
		if (m_iabHelper != null) {
            Log.i("IAB", "markPurchasingLaunched: " + true);
            markPurchasingLaunched(true);
			try {
				m_iabHelper.launchPurchaseFlow(activity, productID, 1001, 
												new IabHelper.OnIabPurchaseFinishedListener() {
													public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
														if (result.isFailure()) {
															if (result.isCanceled()) {
																Log.i("IAB", "Purchase canceled: " + result);
																// A failed or cancelled result without a Purchase
																// reaches no listener; only the flag is cleared
																// below.
																if (purchase != null) {
                                                                    purchaseFinished(purchase.getSku(), PurchaseState.PURCHASE_CANCELLED);	
																}
															} else {
																Log.i("IAB", "Error purchasing: " + result);
																if (purchase != null) {
                                                                    purchaseFinished(purchase.getSku(), PurchaseState.PURCHASE_FAILED);	
																}
															}
														} else {
															Log.i("IAB", "Purchase succeded: " + result);
															if (purchase != null) {
                                                                purchaseFinished(purchase.getSku(), PurchaseState.PURCHASE_SUCCEDED);
															}
														}	
                                                        // Also clears the flag on the branches without a
                                                        // Purchase, which never call purchaseFinished.
                                                        markPurchasingLaunched(false);
													}
												});
			} 
			catch(IllegalStateException ex) {
				ex.printStackTrace();
				Log.e("IAB", "Purchase exception", ex);
				purchaseFinished(productID, PurchaseState.PURCHASE_FAILED);
			}
			catch(Exception e) {
				e.printStackTrace();
				Log.e("IAB", "Purchase exception", e);
				purchaseFinished(productID, PurchaseState.PURCHASE_FAILED);
			}
		}
	}

	public void addIABManagerListener(IABManagerListener managerListener) {
		if (s_managerListeners != null) {
			s_managerListeners.add(managerListener);
		}
	}
	
	public void removeIABManagerListener(IABManagerListener managerListener) {
		if (s_managerListeners != null && s_managerListeners.contains(managerListener)) {
			s_managerListeners.remove(managerListener);
		}
	}
	
	/**
	 * Returns the helper's answer, or false when no helper exists; purchases complete only if the
	 * hosting activity forwards its results here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_iabHelper != null) {
			return m_iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		
		return false;
	}

    public boolean purchasingLaunched() {
        return m_launchedPurchasing;
    }

    private void markPurchasingLaunched(boolean purchasingLaunched) {
        m_launchedPurchasing = purchasingLaunched;
    }
}
