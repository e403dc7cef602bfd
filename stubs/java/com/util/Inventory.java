// Stand-in for the inventory class of the Play billing helper (com.util); a billing stand-in.
package com.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();
    final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
