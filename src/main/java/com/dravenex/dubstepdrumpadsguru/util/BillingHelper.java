/*
 * Setup has to run first: startSetup keeps the billing service only when the store supports in-app
 * items, and until then every other call answers ERROR_NOT_SET_UP. A purchase stores its request
 * code and listener, then routes the store's answer through handleActivityResult. That method
 * clears both before it reports, so each purchase is reported once. Purchase results and the owned
 * inventory both pass through verify, and a failed signature never yields a success result.
 */
package com.dravenex.dubstepdrumpadsguru.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through the store's billing service: setup, purchases, the owned inventory and
 * consumption. Every purchase the store reports is accepted only if its signature verifies against
 * the app's public key.
 */
public class BillingHelper {
    /**
     * The store's success code, which BillingResult.isSuccess compares against; the negative codes
     * below are this helper's own failure codes, handed to listeners.
     */
    public static final int RESPONSE_OK = 0;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_VERIFICATION_FAILED = -1003;
    static final int ERROR_USER_CANCELLED = -1005;
    static final int ERROR_NOT_SET_UP = -1009;

    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryFinishedListener {
        void onInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private final Context context;
    private final String publicKey;
    private InAppBillingService service;
    /**
     * -1 means no purchase is waiting; handleActivityResult accepts only a result whose request
     * code equals this value.
     */
    private int requestCode = -1;
    /**
     * The listener of the one waiting purchase, or null when none is waiting; starting a second
     * purchase before the first answers replaces it.
     */
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        // Keeps the application context, so the helper does not hold on to the activity that
        // created it.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void startSetup(SetupFinishedListener listener) {
        // The service is stored only when isBillingSupported returns 0, so a failed setup leaves
        // the helper unusable rather than half set up.
        InAppBillingService store = InAppBillingService.get(context);
        int response = store.isBillingSupported(ITEM_TYPE_INAPP);
        if (response == RESPONSE_OK) {
            service = store;
            listener.onSetupFinished(new BillingResult(RESPONSE_OK, "Setup successful."));
        } else {
            // The store's own code is passed on unchanged, so the listener can tell why billing is
            // unavailable.
            listener.onSetupFinished(new BillingResult(response, "Billing is not available."));
        }
    }

    /**
     * Opens the store's purchase screen for the SKU; the listener hears the outcome through
     * {@link #handleActivityResult}. The store stand-in answers its screen at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String developerPayload) {
        if (service == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        // Both are stored before buy is called because handleActivityResult, called just below,
        // matches the request code and takes the listener.
        this.requestCode = requestCode;
        purchaseListener = listener;
        Bundle answer = service.buy(sku, ITEM_TYPE_INAPP, developerPayload);
        Intent data = new Intent().putExtras(answer);
        // Any non-zero RESPONSE_CODE becomes RESULT_CANCELED, so handleActivityResult reports it
        // as a cancelled purchase with no Purchase.
        int resultCode = answer.getInt("RESPONSE_CODE") == RESPONSE_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // This call is synchronous, so the listener hears the outcome before launchPurchaseFlow
        // returns.
        handleActivityResult(requestCode, resultCode, data);
    }

    /** True when the result belongs to the purchase this helper launched. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller pass the result on to its other handlers.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before any listener call, so a repeat of the same result returns false and a
        // listener that starts a new purchase keeps its own state.
        purchaseListener = null;
        this.requestCode = -1;
        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // A missing RESPONSE_CODE counts as success, so only resultCode decides in that case.
        int response = data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Every store error and every non-OK activity result is reported the same way, as
        // ERROR_USER_CANCELLED with a null purchase.
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            listener.onPurchaseFinished(new BillingResult(ERROR_USER_CANCELLED, "Purchase cancelled."), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData);
        } catch (Exception e) {
            listener.onPurchaseFinished(new BillingResult(ERROR_BAD_RESPONSE, "Unreadable purchase data."), null);
            return true;
        }
        // The parsed purchase is still handed over with the failure code, so a listener must check
        // the result before it grants anything.
        if (!verify(purchaseData, signature)) {
            listener.onPurchaseFinished(new BillingResult(ERROR_VERIFICATION_FAILED, "Signature verification failed."), purchase);
            return true;
        }
        listener.onPurchaseFinished(new BillingResult(RESPONSE_OK, "Success"), purchase);
        return true;
    }

    /** The owned purchases whose signatures verify. */
    public void queryInventory(InventoryFinishedListener listener) {
        if (service == null) {
            listener.onInventoryFinished(new BillingResult(ERROR_NOT_SET_UP, "Billing is not set up."), null);
            return;
        }
        Bundle owned = service.getPurchases(ITEM_TYPE_INAPP);
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        Inventory inventory = new Inventory();
        // A missing data list gives an empty inventory; entry i of the data list pairs with entry
        // i of the signature list.
        for (int i = 0; data != null && i < data.size(); i++) {
            // An entry that fails the check is skipped, and the rest of the list is still read.
            if (!verify(data.get(i), signatures.get(i))) {
                Log.d("billing", "Purchase signature verification failed; skipped.");
                continue;
            }
            try {
                // Unreadable JSON drops just that entry; a later entry with the same SKU replaces
                // an earlier one in the inventory.
                inventory.addPurchase(new Purchase(data.get(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Bundle.getInt gives 0 for a missing key, so an answer without RESPONSE_CODE is reported
        // as success.
        listener.onInventoryFinished(new BillingResult(owned.getInt("RESPONSE_CODE"), "Inventory"), inventory);
    }

    public void consume(Purchase purchase, ConsumeFinishedListener listener) {
        if (service == null) {
            listener.onConsumeFinished(purchase, new BillingResult(ERROR_NOT_SET_UP, "Billing is not set up."));
            return;
        }
        // Purchase reads the token with optString, so a purchase without purchaseToken sends an
        // empty string.
        int response = service.consume(purchase.getToken());
        listener.onConsumeFinished(purchase, new BillingResult(response, response == RESPONSE_OK ? "Consumed" : "Not consumed"));
    }

    /**
     * After this, every call reports ERROR_NOT_SET_UP until startSetup runs again, and a late
     * purchase result returns false.
     */
    public void dispose() {
        service = null;
        purchaseListener = null;
    }

    /** RSA with SHA-1 over the purchase data, checked against the app's public key. */
    private boolean verify(String signedData, String signature) {
        // Missing data or an empty signature fails at once, before any key is built.
        if (signedData == null || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            // The Base64 key is decoded as an X.509 RSA key on each call; nothing is cached.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            check.update(signedData.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.d("billing", "Signature check failed: " + e);
            return false;
        }
    }
}
