// Stand-in for the Play billing helper's Purchase (Play billing is not served here; see IabHelper).
// The stand-in's purchase flows end without one, so the app never receives a Purchase.
package com.cynovel.util;

public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
