/*
 * Holds in-app billing product IDs as string constants. Alongside them is a mutable static boolean
 * for each product, starting false and shared by any code in the process that reads or sets it.
 */
package com.priterix.a3deffect.iap;

public class iapvar {
    // The SKU product ID for the In App Billing Purchase
    public static final String STICKER_SKU = "com.priterix.a3deffect.sticker_v1";
    public static final String FONT_SKU = "com.priterix.a3deffect.font_v1";
    public static final String BACKGROUND_SKU = "com.priterix.a3deffect.background_v1";
    public static final String FILTER_SKU = "com.priterix.a3deffect.filter_v1";
    public static final String WATERMARK_SKU = "com.priterix.a3deffect.watermark_v1";
    public static final String ALLPRODUCT_SKU = "com.priterix.a3deffect.allproduct_v1";
    public static final String OVERLAY_SKU = "com.priterix.a3deffect.overlay_v1";

    /**
     * Each flag pairs with the SKU constant of matching name; bacground_v1 pairs with
     * BACKGROUND_SKU.
     */
    public static boolean sticker_v1 = false ;
    public static boolean font_v1 = false;
    public static boolean bacground_v1 = false;
    public static boolean filter_v1 = false;
    public static boolean watermark_v1 = false;
    public static boolean allproduct_v1 = false;
    public static boolean overlay_v1 = false;
}
