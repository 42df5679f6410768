// Stand-in for Google Play's in-app billing service (no store here): unpaid unless a test sets a purchase.
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Nothing is owned and every purchase screen answers "cancelled", unless a test's own call to
 * {@link #setPurchase} has put a purchase in the store. Its state lives in the app's private
 * preferences, so each test starts with an empty store.
 */
public class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final SharedPreferences owned;

    private InAppBillingService(Context context) {
        owned = context.getApplicationContext().getSharedPreferences("store_stand_in", Context.MODE_PRIVATE);
    }

    public static InAppBillingService get(Context context) {
        return new InAppBillingService(context);
    }

    /** Only one-time products ("inapp") are sold. */
    public int isBillingSupported(String type) {
        // Subscriptions ("subs") get RESULT_BILLING_UNAVAILABLE here, though Play billing also
        // sells them.
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * The purchase screen's answer for a product: RESPONSE_CODE, and with a purchase that a test
     * set, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
     */
    public Bundle buy(String sku, String type, String developerPayload) {
        // The answer comes at once with no purchase screen; Play's billing service first returns a
        // BUY_INTENT to launch.
        Bundle answer = new Bundle();
        String stored = owned.getString(sku, null);
        if (stored == null || isBillingSupported(type) != RESULT_OK) {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return answer;
        }
        try {
            JSONObject purchase = new JSONObject(stored);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putString("INAPP_PURCHASE_DATA", purchase.getString("data"));
            answer.putString("INAPP_DATA_SIGNATURE", purchase.getString("signature"));
        } catch (JSONException e) {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        return answer;
    }

    /** The owned purchases: RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    public Bundle getPurchases(String type) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (isBillingSupported(type) == RESULT_OK) {
            for (Map.Entry<String, ?> entry : owned.getAll().entrySet()) {
                try {
                    JSONObject purchase = new JSONObject(String.valueOf(entry.getValue()));
                    data.add(purchase.getString("data"));
                    signatures.add(purchase.getString("signature"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** Uses up an owned purchase, found by its token. */
    public int consume(String purchaseToken) {
        for (Map.Entry<String, ?> entry : owned.getAll().entrySet()) {
            try {
                JSONObject data = new JSONObject(new JSONObject(String.valueOf(entry.getValue())).getString("data"));
                if (data.optString("purchaseToken").equals(purchaseToken)) {
                    owned.edit().remove(entry.getKey()).commit();
                    return RESULT_OK;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** A test's own call: the store then owns this purchase (its JSON data, as signed) for the SKU. */
    public void setPurchase(String sku, String purchaseData, String signature) {
        try {
            owned.edit().putString(sku, new JSONObject().put("data", purchaseData).put("signature", signature).toString()).commit();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
