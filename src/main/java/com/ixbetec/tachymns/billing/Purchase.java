package com.ixbetec.tachymns.billing;

/**
 * One purchase as the store reports it: the product bought and the payload the app sent with it.
 */
public class Purchase {

    private final String sku;
    private final String developerPayload;

    public Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    /**
     * True when the store handed back a payload.
     */
    public boolean verifyPayload() {
        return developerPayload != null;
    }
}
