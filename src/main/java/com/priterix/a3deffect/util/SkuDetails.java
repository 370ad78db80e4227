package com.priterix.a3deffect.util;

/**
 * The store's details of one SKU: its formatted price, such as "$0.99".
 */
public class SkuDetails {
    String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
