/*
 * Stand-in for Google Play's billing service: not the store. A test or run registers it with
 * Robolectric for the bind action "com.android.vending.billing.InAppBillingService.BIND". It prices
 * SKUs from the catalogue that its caller fills, owns nothing, keeps the last buy request, and answers
 * every buy as cancelled unless a test's own call to userPays() says otherwise. It holds no store key,
 * so even a paid answer is unsigned and fails the app's purchase check.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    /** SKU to formatted price. */
    public final Map<String, String> catalogue = new HashMap<>();
    public String lastSku;
    public String lastPayload;
    private boolean paid;
    private final Context context;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** Only a test calls this: the user pays for the next answers. */
    public void userPays() {
        paid = true;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (catalogue.containsKey(sku))
                    details.add(new JSONObject().put("productId", sku).put("price", catalogue.get(sku)).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        lastSku = sku;
        lastPayload = developerPayload;
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** The store's answer to the last buy, as it comes back to the app's onActivityResult. */
    public ActivityResult answer() throws JSONException {
        Intent data = new Intent();
        if (!paid)
            return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
        String purchase = new JSONObject().put("productId", lastSku).put("developerPayload", lastPayload)
                .put("purchaseState", 0).toString();
        data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "");
        return new ActivityResult(Activity.RESULT_OK, data);
    }
}
