// Stand-in for the Play billing helper's Inventory (Play billing is not served here; see IabHelper).
package com.cynovel.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    // The products owned. Nothing in the app adds to it, so the stand-in owns nothing.
    final List<String> mOwnedSkus = new ArrayList<String>();

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mOwnedSkus);
    }
}
