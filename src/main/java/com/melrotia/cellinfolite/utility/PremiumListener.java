package com.melrotia.cellinfolite.utility;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the premium state from BillingManager for the products it names: only purchases of
 * these product ids set premium.
 */
public abstract class PremiumListener {
    public final List<String> productIds;

    protected PremiumListener(List<String> productIds) {
        this.productIds = new ArrayList<>(productIds);
    }

    public abstract void setPremium(boolean premium);

    public abstract void onPurchaseApplied();

    /** Called with each purchase just before it sets premium. */
    void purchaseApplying(Purchase purchase) {
    }
}
