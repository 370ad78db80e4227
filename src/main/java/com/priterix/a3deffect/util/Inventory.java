package com.priterix.a3deffect.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What the store knows of the queried SKUs: their details by SKU.
 */
public class Inventory {
    public Map<String, SkuDetails> mSkuMap = new HashMap<>();

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
