/*
 * Maps product ids to the purchases owned for them.
 */
package com.valsalix.gcldth.util.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the user owns, by product id.
 */
public class Inventory {

    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Returns null for a product id with no purchase in the map.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
