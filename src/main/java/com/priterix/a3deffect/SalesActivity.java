/*
 * Shows a full-screen upsell screen for one premium content pack, chosen by an integer extra, and
 * sells either that pack or a bundle of all packs through the in-app billing helper. onCreate
 * reads the pack kind, fills in the texts and calls callIap, which sets up the helper and then
 * asks the store for details of seven SKUs so it can put local prices on the two buy buttons.
 * Either button starts a purchase flow. Its result comes back through onActivityResult into the
 * helper, which calls mPurchaseFinishedListener; that listener sets flags in iapvar, returns
 * RESULT_OK and closes the screen. The static active flag, true between onStart and onStop, gates
 * purchase launches and the inventory query.
 */
package com.priterix.a3deffect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priterix.a3deffect.iap.iapvar;
import com.priterix.a3deffect.util.IabHelper;
import com.priterix.a3deffect.util.IabResult;
import com.priterix.a3deffect.util.Inventory;
import com.priterix.a3deffect.util.Purchase;

import java.util.ArrayList;

public class SalesActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance of this screen. Click handlers and the inventory
     * query check it, so nothing is started while the screen is not visible.
     */
    static boolean active = false;
    /**
     * Created in callIap and set to null in onDestroy. Callbacks test it for null so that work
     * arriving after disposal is dropped.
     */
    IabHelper mHelper;
    TextView tvTitle = null;
    TextView tvTitle2 = null;
    TextView tvDescription = null;
    TextView tvBuy = null;
    TextView tvBuyAll = null;
    LinearLayout llBuy = null;
    LinearLayout llBuyall = null;


    /**
     * Pack kind from the launching intent, or -1 when there are no extras. It selects the texts,
     * the SKU bought by llBuy and the price shown on tvBuy.
     */
    int kindSales = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The full-screen flag is set before setContentView so the layout is inflated into a
        // window that already has no status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sales);

        tvTitle = findViewById(R.id.tv_title);
        tvTitle2 = findViewById(R.id.tv_title2);
        tvDescription = findViewById(R.id.tv_descrip);
        tvBuy = findViewById(R.id.tv_buy);
        tvBuyAll = findViewById(R.id.tv_buyall);
        llBuy = findViewById(R.id.ll_buy);
        llBuyall = findViewById(R.id.ll_buyall);
        // The bundle button always buys the all-products SKU, whatever kindSales is. Request code
        // 10001 is shared by every flow, and the helper matches on it in handleActivityResult.
        llBuyall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click while the helper is missing or the screen is stopped is ignored without
                // feedback.
                if (mHelper != null && active == true)
                    try {
                        mHelper.launchPurchaseFlow(SalesActivity.this, "com.priterix.a3deffect.allproduct_v1", 10001,
                                mPurchaseFinishedListener, "mypurchasetoken");
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // The helper allows one async operation at a time, so a click during the
                        // inventory query or another flow lands here and only prints the trace.
                        e.printStackTrace();
                    }
            }
        });
        llBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("pesan", "Clicked...");
                if (mHelper != null && active == true) {
                    try {
                        // The mapping is 0 filter, 1 font, 2 sticker, 3 watermark, 5 overlay, 6
                        // background. Any other kindSales launches nothing.
                        if(kindSales==0)
                            mHelper.launchPurchaseFlow(SalesActivity.this, "com.priterix.a3deffect.filter_v1", 10001,
                                    mPurchaseFinishedListener, "mypurchasetoken");
                        else if(kindSales==1)
                            mHelper.launchPurchaseFlow(SalesActivity.this, "com.priterix.a3deffect.font_v1", 10001,
                                    mPurchaseFinishedListener, "mypurchasetoken");
                        else if(kindSales==2)
                            mHelper.launchPurchaseFlow(SalesActivity.this, "com.priterix.a3deffect.sticker_v1", 10001,
                                    mPurchaseFinishedListener, "mypurchasetoken");
                        else if(kindSales==3)
                            mHelper.launchPurchaseFlow(SalesActivity.this, "com.priterix.a3deffect.watermark_v1", 10001,
                                    mPurchaseFinishedListener, "mypurchasetoken");
                        else if(kindSales==5)
                            mHelper.launchPurchaseFlow(SalesActivity.this, "com.priterix.a3deffect.overlay_v1", 10001,
                                    mPurchaseFinishedListener, "mypurchasetoken");
                        else if(kindSales==6)
                            mHelper.launchPurchaseFlow(SalesActivity.this, "com.priterix.a3deffect.background_v1", 10001,
                                    mPurchaseFinishedListener, "mypurchasetoken");
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // The exception is only logged, so the user gets no sign that the click
                        // did nothing.
                        Log.d("pesan", "Error launching purchase flow. Another async operation in progress.");
                    }
                }
            }
        });


        // Only a fresh launch reads the extra. A recreated instance calls finish(), but onCreate
        // carries on with kindSales still -1, so the layout texts stay unchanged and billing setup
        // still runs.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                kindSales = -1;
            } else {
                // Bundle.getInt returns 0 when the key is absent, so extras without "INT_I_NEED"
                // show the filters pack.
                kindSales = extras.getInt("INT_I_NEED");
            }
        } else {
            finish();
        }
        Log.d("pesan", "jenis=" + kindSales);
        // Each branch puts the same heading in both title views and a matching label on tvBuy.
        // Values outside 0 to 6 keep the layout's own texts.
        if (kindSales == 0) {
            String kata1 = "Unlock Premium Filters";
            String kata2 = "Over 20+ Professionally Designed Premium Filters";
            String kata3 = "Unlock Premium Filters";
            tvTitle.setText(kata1);
            tvTitle2.setText(kata1);
            tvDescription.setText(kata2);
            tvBuy.setText(kata3);
        } else if (kindSales == 1) {
            String kata1 = "Unlock Premium Fonts";
            String kata2 = "Over 20+ Professionally Premium Fonts";
            String kata3 = "Unlock Premium Fonts";
            tvTitle.setText(kata1);
            tvTitle2.setText(kata1);
            tvDescription.setText(kata2);
            tvBuy.setText(kata3);
        } else if (kindSales == 2) {
            String kata1 = "Unlock Premium Stickers";
            String kata2 = "Over 20+ Professionally Premium Stickers";
            String kata3 = "Unlock Premium Stickers";
            tvTitle.setText(kata1);
            tvTitle2.setText(kata1);
            tvDescription.setText(kata2);
            tvBuy.setText(kata3);
        } else if (kindSales == 3) {
            String kata1 = "Remove Watermark";
            String kata2 = "Remove watermark forever with this pack";
            String kata3 = "Remove Watermark";
            tvTitle.setText(kata1);
            tvTitle2.setText(kata1);
            tvDescription.setText(kata2);
            tvBuy.setText(kata3);
        } else if (kindSales == 4) {
            String kata1 = "Unlock Premium Logos";
            String kata2 = "Over 20+ Professionally Premium Logos";
            String kata3 = "Unlock Premium Logos";
            tvTitle.setText(kata1);
            tvTitle2.setText(kata1);
            tvDescription.setText(kata2);
            tvBuy.setText(kata3);
        } else if (kindSales == 5) {
            String kata1 = "Unlock Premium Overlays";
            String kata2 = "Over 20+ Professionally Premium Overlays";
            String kata3 = "Unlock Premium Overlays";
            tvTitle.setText(kata1);
            tvTitle2.setText(kata1);
            tvDescription.setText(kata2);
            tvBuy.setText(kata3);
        } else if (kindSales == 6) {
            String kata1 = "Unlock Premium Backgrounds";
            String kata2 = "Over 20+ Professionally Premium Backgrounds";
            String kata3 = "Unlock Premium Backgrounds";
            tvTitle.setText(kata1);
            tvTitle2.setText(kata1);
            tvDescription.setText(kata2);
            tvBuy.setText(kata3);
        }

        // Billing starts after the texts are set, so a price label arriving later replaces the
        // plain tvBuy text and not the other way round.
        callIap();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here and cleared in onStop, which brackets the time when a purchase flow may be
        // launched from this screen.
        active = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }


    /**
     * Builds the helper with the public key from a string resource and starts asynchronous setup.
     * Everything after that happens in the setup callback, on a later pass.
     */
    public void callIap() {
        String base64EncodedPublicKey = getString(R.string.base64_encoded);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // Both outcomes fall through to the inventory query below; only the log line
                // differs.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d("pesan", "In-app Billing setup failed: " +
                            result);
                } else {
                    // Hooray, IAB is fully set up.
                    Log.d("pesan", "In-app Billing is set up OK =" + result.getMessage());
                }
                Log.d("pesan", "Setup successful. Querying inventory.");
                try {

                    // These ids must match the ones used by the buy buttons and the purchase
                    // listener, or the price for that pack is never found in the inventory.
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add("com.priterix.a3deffect.filter_v1");
                    skuList.add("com.priterix.a3deffect.font_v1");
                    skuList.add("com.priterix.a3deffect.sticker_v1");
                    skuList.add("com.priterix.a3deffect.watermark_v1");
                    skuList.add("com.priterix.a3deffect.overlay_v1");
                    skuList.add("com.priterix.a3deffect.background_v1");
                    skuList.add("com.priterix.a3deffect.allproduct_v1");

                    // The true argument asks for SKU details, which carry the store-formatted
                    // prices read below. The query is skipped if the screen was stopped before
                    // setup finished.
                    if (mHelper != null && active == true)
                        mHelper.queryInventoryAsync(true, skuList, null,
                                new IabHelper.QueryInventoryFinishedListener() {
                                    // Shows the store prices on the buy buttons
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                        // The activity may have been destroyed while the query
                                        // ran, and onDestroy nulls the helper.
                                        if (mHelper == null) return;
                                        // Is it a failure?
                                        if (result.isFailure()) {
                                            // On failure the buttons keep the texts set in
                                            // onCreate.
                                            return;
                                        }
                                        // harga1 holds the single-pack price and harga2 the bundle
                                        // price; kata and kataAll are the labels built from them.
                                        String harga1 = "";
                                        String harga2 = "";
                                        String kata = "";
                                        // Picks the SKU for the current pack. For example, a
                                        // filter price of "$0.99" gives "Unlock Premium Filters
                                        // for $0.99". Kinds without a branch leave kata empty.
                                        if (kindSales == 0) {
                                            if (inv.hasDetails("com.priterix.a3deffect.filter_v1")) {
                                                harga1 = inv.getSkuDetails("com.priterix.a3deffect.filter_v1").getPrice();
                                                kata = "Unlock Premium Filters for " + harga1;
                                            }
                                        } else if (kindSales == 1) {
                                            if (inv.hasDetails("com.priterix.a3deffect.font_v1")) {
                                                harga1 = inv.getSkuDetails("com.priterix.a3deffect.font_v1").getPrice();
                                                kata = "Unlock Premium Fonts for " + harga1;
                                            }
                                        } else if (kindSales == 2) {
                                            if (inv.hasDetails("com.priterix.a3deffect.sticker_v1")) {
                                                harga1 = inv.getSkuDetails("com.priterix.a3deffect.sticker_v1").getPrice();
                                                kata = "Unlock Premium Stickers for " + harga1;
                                            }
                                        } else if (kindSales == 3) {
                                            if (inv.hasDetails("com.priterix.a3deffect.watermark_v1")) {
                                                harga1 = inv.getSkuDetails("com.priterix.a3deffect.watermark_v1").getPrice();
                                                kata = "Remove Watermark for " + harga1;
                                            }
                                        } else if (kindSales == 5) {
                                            if (inv.hasDetails("com.priterix.a3deffect.overlay_v1")) {
                                                harga1 = inv.getSkuDetails("com.priterix.a3deffect.overlay_v1").getPrice();
                                                kata = "Unlock Premium Overlays for " + harga1;
                                            }
                                        } else if (kindSales == 6) {
                                            if (inv.hasDetails("com.priterix.a3deffect.background_v1")) {
                                                harga1 = inv.getSkuDetails("com.priterix.a3deffect.background_v1").getPrice();
                                                kata = "Unlock Premium Backgrounds for " + harga1;
                                            }
                                        }
                                        // The bundle label is built for every kind, since the
                                        // bundle button is always shown.
                                        String kataAll = "";
                                        if (inv.hasDetails("com.priterix.a3deffect.allproduct_v1")) {
                                            harga2 = inv.getSkuDetails("com.priterix.a3deffect.allproduct_v1").getPrice();
                                            kataAll = "Unlock All Feature for " + harga2;
                                        }
                                        // An empty kata means no details came back, so tvBuy keeps
                                        // its onCreate text.
                                        if (kata.length() > 1)
                                            tvBuy.setText(kata);
                                        // This test checks the price string rather than the label,
                                        // so a price of one character or less leaves the bundle
                                        // button unchanged.
                                        if (harga2.length() > 1) {
                                            tvBuyAll.setText(kataAll);
                                        }
                                        Log.d("pesan", "sudah cek semua pur=" + inv.mSkuMap.size());

                                    }
                                });
                } catch (IabHelper.IabAsyncInProgressException e) {

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose may throw if an async operation is still running; the trace is printed and the
        // reference is cleared anyway.
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        // Clearing the field makes callbacks that arrive after destruction return early.
        mHelper = null;
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Called by the helper from handleActivityResult once a flow started by either button
        // ends.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On failure or a null helper nothing happens and the screen stays open. The
            // short-circuit means purchase is never read on a failed result.
            Log.d("pesan", "Sebelum Keluarrrrrrrrr");
            // if we were disposed of in the meantime, quit.
            if (mHelper != null && !result.isFailure()) {
                // The checks are independent ifs on the returned SKU, and each sets the matching
                // static flag in iapvar. Fields are named as declared there, including
                // bacground_v1.
                if (purchase.getSku().equals("com.priterix.a3deffect.filter_v1")) {
                    Log.d("pesan", "bayar=com.priterix.a3deffect.filter_v1");
                    iapvar.filter_v1 = true;
                }
                if (purchase.getSku().equals("com.priterix.a3deffect.font_v1")) {
                    Log.d("pesan", "bayar=com.priterix.a3deffect.font_v1");
                    iapvar.font_v1 = true;
                }
                if (purchase.getSku().equals("com.priterix.a3deffect.sticker_v1")) {
                    Log.d("pesan", "bayar=com.priterix.a3deffect.sticker_v1");
                    iapvar.sticker_v1 = true;
                }
                if (purchase.getSku().equals("com.priterix.a3deffect.watermark_v1")) {
                    Log.d("pesan", "bayar=com.priterix.a3deffect.watermark_v1");
                    iapvar.watermark_v1 = true;
                }
                if (purchase.getSku().equals("com.priterix.a3deffect.overlay_v1")) {
                    Log.d("pesan", "bayar=com.priterix.a3deffect.overlay_v1");
                    iapvar.overlay_v1 = true;
                }
                if (purchase.getSku().equals("com.priterix.a3deffect.background_v1")) {
                    Log.d("pesan", "bayar=com.priterix.a3deffect.background_v1");
                    iapvar.bacground_v1 = true;
                }
                // The bundle sets all six single-pack flags as well as its own, so a check of any
                // single flag also sees the bundle purchase.
                if (purchase.getSku().equals("com.priterix.a3deffect.allproduct_v1")) {
                    iapvar.filter_v1 = true;
                    iapvar.font_v1 = true;
                    iapvar.sticker_v1 = true;
                    iapvar.watermark_v1 = true;
                    iapvar.overlay_v1 = true;
                    iapvar.bacground_v1 = true;
                    iapvar.allproduct_v1 = true;
                    Log.d("pesan", "bayar=com.priterix.a3deffect.allproduct_v1");
                }

                Log.d("pesan", "Keluarrrrrrrrr");
                // The result intent carries no data, so the caller learns only that some purchase
                // succeeded, not which SKU.
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                // The screen closes only after a successful purchase; a cancelled flow returns the
                // user to it.
                finish();

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        Log.d("pesan", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper claims results for its own request code, parses the purchase and calls
        // mPurchaseFinishedListener. Any other result goes to the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("pesan", "onActivityResult handled by IABUtil.");
        }
    }


}
