/*
 * Drives SalesActivity against a StandInBillingService that the Robolectric application returns
 * for the billing bind. Before each test, the catalogue prices the font pack and the buy-all pack.
 * After each test, every boolean flag in iapvar is reset. Prices reach the screen through the
 * helper's background query, which priced waits for by idling the main looper. Store answers are
 * fed back through onActivityResult. The tests check the labels, the SKU and payload sent to the
 * store, which flags a purchase sets, and that closing the screen unbinds the service.
 */
package com.priterix.a3deffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.priterix.a3deffect.iap.iapvar;
import com.priterix.a3deffect.util.IabHelper;
import com.priterix.a3deffect.util.IabResult;
import com.priterix.a3deffect.util.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SalesActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    StandInBillingService store = new StandInBillingService(app);

    @Before
    public void registerStore() {
        store.catalogue.put("com.priterix.a3deffect.font_v1", "$0.99");
        store.catalogue.put("com.priterix.a3deffect.allproduct_v1", "$4.99");
        // Any bind the application makes gets this service object, so the helper's setup talks to
        // the store in this test's process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    @After
    public void resetFlags() throws IllegalAccessException {
        // The iapvar flags are static, so they can outlive a test; resetting every public boolean
        // keeps one test's purchase from reaching the next. setBoolean(null, ...) works here
        // because the fields are static.
        for (Field flag : iapvar.class.getFields())
            if (flag.getType() == boolean.class) flag.setBoolean(null, false);
    }

    ActivityController<SalesActivity> start(int kind) {
        return Robolectric.buildActivity(SalesActivity.class,
                new Intent(app, SalesActivity.class).putExtra("INT_I_NEED", kind)).setup();
    }

    /** Waits until the store's prices, which it always has for buy-all, reach the screen. */
    SalesActivity priced(SalesActivity a) throws InterruptedException {
        // This loop waits at most 500 rounds of 10 ms, about 5 seconds. Each round idles the main
        // looper so the posted inventory callback can run. It returns even if the label never
        // changes, and the assertions then fail.
        for (int i = 0; i < 500 && a.tvBuyAll.getText().toString().equals("Unlock All Feature"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    void storeAnswers(SalesActivity a) throws Exception {
        ActivityResult answer = store.answer();
        // The request code 10001 is passed along with the store's result code and data, as the
        // Activity would receive them.
        a.onActivityResult(10001, answer.getResultCode(), answer.getResultData());
    }

    @Test
    public void showsTheOfferOfOnePack() {
        // With an empty catalogue, no prices arrive, so the labels keep their unpriced text.
        store.catalogue.clear();
        SalesActivity a = start(1).get();
        assertEquals("Unlock Premium Fonts", a.tvTitle.getText().toString());
        assertEquals("Unlock Premium Fonts", a.tvTitle2.getText().toString());
        assertEquals("Over 20+ Professionally Premium Fonts", a.tvDescription.getText().toString());
        assertEquals("Unlock Premium Fonts", a.tvBuy.getText().toString());

        ActivityController<SalesActivity> plain = Robolectric.buildActivity(SalesActivity.class).setup();
        assertEquals(-1, plain.get().kindSales);
        assertEquals("Unlock Premium", plain.get().tvTitle.getText().toString());
        // An Activity started without the kind extra gets -1, and the test expects it to be
        // finishing after recreate.
        assertTrue(plain.recreate().get().isFinishing());
    }

    @Test
    public void showsStorePricesOnTheBuyButtons() throws Exception {
        SalesActivity fonts = priced(start(1).get());
        assertEquals("Unlock Premium Fonts for $0.99", fonts.tvBuy.getText().toString());
        assertEquals("Unlock All Feature for $4.99", fonts.tvBuyAll.getText().toString());

        // The catalogue has no sticker entry, so for kind 2 only the buy-all label gains a price.
        SalesActivity unpriced = priced(start(2).get());
        assertEquals("Unlock All Feature for $4.99", unpriced.tvBuyAll.getText().toString());
        assertEquals("Unlock Premium Stickers", unpriced.tvBuy.getText().toString());
    }

    @Test
    public void withoutTheStoreLabelsStayUnpricedAndNothingIsSold() {
        // No service is registered for the bind, and the test expects both the label and lastSku
        // to remain unset.
        shadowOf(app).setComponentNameAndServiceForBindService(null, null);
        SalesActivity a = start(1).get();
        shadowOf(Looper.getMainLooper()).idle();
        a.llBuy.performClick();
        assertEquals("Unlock Premium Fonts", a.tvBuy.getText().toString());
        assertNull(store.lastSku);
    }

    @Test
    public void buyingAPackNeedsAVerifiedPurchase() throws Exception {
        SalesActivity a = priced(start(1).get());
        a.llBuy.performClick();
        assertEquals("com.priterix.a3deffect.font_v1", store.lastSku);
        assertEquals("mypurchasetoken", store.lastPayload);
        // 10002 differs from the flow's request code, so the helper refuses it and the flow stays
        // pending.
        assertFalse(a.mHelper.handleActivityResult(10002, Activity.RESULT_OK, null));
        // The store answers cancelled here. This ends the helper's async operation, so the next
        // click can start a new flow.
        storeAnswers(a);

        store.userPays();
        a.llBuy.performClick();
        storeAnswers(a);
        assertFalse(a.isFinishing());
        // Even a paid answer must pass verifyPurchase; the test expects the font flag to stay
        // false and the screen to stay open.
        assertFalse(iapvar.font_v1);
    }

    @Test
    public void buyingEverythingSetsEveryFlagAndCloses() throws Exception {
        SalesActivity a = priced(start(1).get());
        a.llBuyall.performClick();
        assertEquals("com.priterix.a3deffect.allproduct_v1", store.lastSku);

        // The purchase listener is called directly with an OK result for the buy-all SKU, the form
        // a verified purchase takes after handleActivityResult.
        a.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"),
                new Purchase("com.priterix.a3deffect.allproduct_v1"));
        assertTrue(iapvar.filter_v1 && iapvar.font_v1 && iapvar.sticker_v1 && iapvar.watermark_v1
                && iapvar.overlay_v1 && iapvar.bacground_v1 && iapvar.allproduct_v1);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void closingTheScreenUnbindsTheStore() throws Exception {
        ActivityController<SalesActivity> controller = start(1);
        SalesActivity a = priced(controller.get());
        a.llBuy.performClick();
        // While the purchase flow waits for its answer, dispose must throw.
        assertThrows(IabHelper.IabAsyncInProgressException.class, a.mHelper::dispose);
        // Delivering the answer releases the operation, so the destroy below can dispose of the
        // helper.
        storeAnswers(a);

        controller.pause().stop().destroy();
        assertNull(a.mHelper);
        // Exactly one connection is expected to have been unbound: the helper's billing
        // connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
