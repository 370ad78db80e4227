package com.priterix.a3deffect.util;

/**
 * A purchase that the store reported and whose signature verified.
 */
public class Purchase {
    String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
