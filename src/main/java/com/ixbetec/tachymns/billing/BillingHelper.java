/*
 * Runs every billing callback before the call returns: the listener gets a result built from the
 * two codes below. Setup always reports success. A purchase or consume asks StoreStandIn and
 * reports RESULT_ERROR when it refuses or when dispose has already been called, so dispose must
 * come after the last purchase or consume. Nothing is logged until enableDebugLogging(true).
 */
package com.ixbetec.tachymns.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import appstore.StoreStandIn;

/**
 * In-app billing for the donation products. The store's answers come from appstore.StoreStandIn.
 */
public class BillingHelper {

    /**
     * BillingResult.isSuccess compares against this code, so any other code, 6 included, counts as
     * failure.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 6;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    // The store's public key, for signed answers; the stand-in does not sign.
    private final String publicKey;
    private boolean debugLogging;
    /**
     * Only dispose sets this and nothing clears it. Once it is true, purchase and consume report
     * failure, and because of short-circuit evaluation they never call StoreStandIn.
     */
    private boolean disposed;

    public BillingHelper(Context context, String publicKey) {
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(SetupFinishedListener listener) {
        log("startSetup");
        listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        log("launchPurchaseFlow " + sku);
        // On failure the listener receives a null Purchase, so callers must check the result
        // before touching the purchase.
        if (disposed || !StoreStandIn.purchase(sku)) {
            listener.onPurchaseFinished(new BillingResult(RESULT_ERROR, "Purchase failed."), null);
            return;
        }
        listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), new Purchase(sku, payload));
    }

    public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) {
        log("consume " + purchase.getSku());
        // The order is the reverse of the purchase check but has the same effect:
        // StoreStandIn.consume runs only while the helper is not disposed.
        if (!disposed && StoreStandIn.consume(purchase.getSku())) {
            listener.onConsumeFinished(purchase, new BillingResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new BillingResult(RESULT_ERROR, "Error consuming sku " + purchase.getSku()));
        }
    }

    /**
     * The stand-in answers at once, so no store activity result is ever pending.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void log(String message) {
        if (debugLogging)
            Log.d("BillingHelper", message);
    }
}
