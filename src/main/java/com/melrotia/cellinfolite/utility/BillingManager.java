/*
 * Connects the activity to the Play Billing client, and also runs a license check whose result can
 * close the app. There are two ways in. startBillingConnection stores the activity and a
 * PremiumListener, then reapplies any in-app purchases the store reports. Otherwise the
 * constructor, startSetup and then launchPurchase or query are used. Purchases arrive in
 * onPurchasesUpdated and pass through handlePurchases, which checks the signature and acknowledges
 * them, to applyPurchase, which tells the listener. The billing client, activity and listener are
 * shared fields, so a connection must be started before any query. The license checker is kept in
 * the SignalMonitor singleton and reused.
 */
package com.melrotia.cellinfolite.utility;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cellinfo.SignalLevels;
import app.cellinfo.TelephonyInfo;
import app.cellinfo.WifiNetworkInfo;
import app.location.model.SignalMonitor;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.melrotia.cellinfolite.R;
import com.melrotia.cellinfolite.activity.SecurityWarningActivity;
import com.melrotia.cellinfolite.licensing.LicenseCallback;
import com.melrotia.cellinfolite.licensing.LicenseChecker;
import com.melrotia.cellinfolite.licensing.LicenseRequest;
import com.melrotia.cellinfolite.licensing.QuitCallback;
import com.melrotia.cellinfolite.monitor.Callbacks;
import verification.LicenseVerifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingManager implements SkuDetailsResponseListener, PurchasesUpdatedListener {
    /**
     * Null until startBillingConnection or startSetup builds it. Only launchPurchase and query
     * check for null, so the other query methods need one of those calls first.
     */
    private BillingClient billingClient;
    /**
     * A process-wide singleton. It holds the license checker in sampler, so checkLicense builds
     * the checker only on its first call.
     */
    SignalMonitor appState = SignalMonitor.getInstance();
    Activity activity;
    /**
     * Its productIds decides which SKUs applyPurchase honours. launchPurchase replaces it with a
     * one-SKU listener.
     */
    PremiumListener listener;

    /**
     * Joins three encoded pieces in a fixed order. getLicenseKey Base64-decodes the joined string,
     * so the order of the pieces matters.
     */
    private String getLicenseSeed() {
        return SignalLevels.encodedBlob() +
        WifiNetworkInfo.getEncodedBlob() + TelephonyInfo.getEncodedData();
    }

    /**
     * Finishes the current activity first, then starts the warning screen with the verdict under
     * "extras_reason". NEW_TASK with CLEAR_TASK starts it in a fresh task, and NO_HISTORY keeps it
     * off the back stack.
     */
    private void launchWarningActivity(int verdict) {
        activity.finish();
        final Intent intent = new Intent(activity, SecurityWarningActivity.class);
        intent.putExtra("extras_reason", verdict);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
    /**
     * A PURCHASED item must pass the signature check. If it is not yet acknowledged, it is applied
     * only after the acknowledge call answers 0 (OK); otherwise it is applied at once. PENDING and
     * UNSPECIFIED_STATE purchases only show a toast.
     */
    private void handlePurchases(List<Purchase> purchases) {
        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!verifySignature(p.getOriginalJson(), p.getSignature())) {
                    Toast.makeText(activity, "Error : invalid Purchase", Toast.LENGTH_LONG).show();
                    // This returns from the whole method, so purchases that come later in the list
                    // are not handled either.
                    return;
                }
                if (!p.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder ackPurchaseBuilder = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(p.getPurchaseToken());
                    billingClient.acknowledgePurchase(ackPurchaseBuilder.build(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                            if (billingResult.getResponseCode() == 0) {
                                applyPurchase(p);
                            }
                        }
                    });
                } else {
                    applyPurchase(p);
                }
            } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Toast.makeText(activity, "Purchase is Pending. Please complete Transaction", Toast.LENGTH_LONG).show();
            } else if (p.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                Toast.makeText(activity, "Purchase Status Unknown", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Checks the purchase JSON and signature against the store_licence_key string resource.
     */
    private boolean verifySignature(String purchaseData, String signature) {
        return LicenseVerifier.verify(activity.getString(R.string.store_licence_key),
                purchaseData, signature);
    }
    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult p0, @Nullable List<SkuDetails> p1) {
        if (p0.getResponseCode() == 0) {
            if (p1 != null && p1.size() > 0) {
                for ( SkuDetails skuDetail: p1) {
                    // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetail)
                            .build();
                    billingClient.launchBillingFlow(activity, billingFlowParams);
                }
            } else {
                Log.i("BILLING", "No sku found from query");
                Toast.makeText(activity.getApplicationContext(), "Item not Found", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity.getApplicationContext(), p0.getDebugMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult p0, @Nullable List<Purchase> p1) {
        if (p0.getResponseCode() == 0 && p1 != null) {
            handlePurchases(p1);
        } else if (p0.getResponseCode() == 7) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    if (billingResult.getResponseCode() == 0 && list != null) {
                        handlePurchases(list);
                    }
                }
            });
        } else if (p0.getResponseCode() == 1) {
            Toast.makeText(activity.getApplicationContext(), "Purchase Canceled", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity.getApplicationContext(), "Error " + p0.getDebugMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * For each SKU of the purchase that is in listener.productIds, it calls purchaseApplying,
     * setPremium(true) and onPurchaseApplied, in that order. The listener in launchPurchase needs
     * purchaseApplying to run first. A purchase with two matching SKUs runs the sequence twice.
     */
    public void applyPurchase(Purchase p) {
        for(String sku : p.getSkus()) {
            if (listener.productIds.contains(sku)) {
                listener.purchaseApplying(p);
                listener.setPremium(true);
                listener.onPurchaseApplied();
            }
        }
    }
    /**
     * Receives the license checker's verdict. Each callback does nothing if the activity is
     * already finishing. onFinish opens the warning screen with the failure code, and onExit
     * finishes the activity and ends the process.
     */
    private class SecurityListener implements QuitCallback {
        @Override
        public void onDismissed(final int success) {
            if (activity.isFinishing()) {
                return;
            }
        }

        @Override
        public void onFinish(final int failure) {
            if (activity.isFinishing()) {
                return;
            }
            launchWarningActivity(failure);
        }

        @Override
        public void onExit(final int failure) {
            if (activity.isFinishing()) {
                return;
            }
            try {
                throw new Exception("Kill app from dontAllow()");
            }catch (Exception e){e.printStackTrace();}
            activity.finish();
            System.exit(0);
            final int[] labelColors = appState.getLabelColors();
            labelColors[17] = 39;
        }
    }
    /**
     * Builds the checker only when appState.sampler is null and keeps it there, so later calls
     * reuse it. The request carries SignalMonitor.settingsKey, the package name, and the Android
     * id with appState.retryCount appended. activity must be set.
     */
    public void checkLicense() {

        SecurityListener listener = new SecurityListener();
        if (appState.sampler == null) {
            String licenseKey = getLicenseKey();
            LicenseRequest configuration = new LicenseRequest(SignalMonitor.settingsKey, activity.getPackageName(), getAndroidId() + appState.retryCount);
            LicenseCallback samplerProvider = new LicenseCallback(activity, configuration);
            appState.sampler = new LicenseChecker(activity, samplerProvider, licenseKey);
        }
        appState.sampler.check(listener);
    }
    /**
     * Ends the store connection and drops the activity. Methods that use activity cannot run after
     * this.
     */
    public void dispose () {
        billingClient.endConnection();
        activity = null;
    }
    /**
     * Reads Settings.Secure.ANDROID_ID. One fixed id value is swapped for the android_fake_id
     * string resource.
     */
    public String getAndroidId() {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId.equalsIgnoreCase("9774d56d682e549c")) {
            androidId = activity.getString(R.string.android_fake_id);
        }

        return androidId;
    }
    /**
     * Builds the client with pending purchases enabled and this object as the update listener,
     * stores the activity and listener, then connects. On 0 (OK) it queries existing in-app
     * purchases, so items already owned are reapplied at start.
     */
    public void startBillingConnection(Activity activity, PremiumListener listener){
        // Establish connection to billing client
        // check purchase status from device
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this).build();
        this.activity = activity;
        this.listener = listener;
        // The callbacks toast on the activity passed in here, even if the field is later changed
        // or cleared.
        final Activity refActivity = activity;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("BILLING", "Billing client successfully set up!");
                // if the BillingResponse Code is 0 proceed to query
                if (billingResult.getResponseCode() == 0) {
                    queryExistingPurchases();
                } else {
                    Toast.makeText(refActivity, "Error " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("BILLING", "Billing service disconnected");
                Toast.makeText(refActivity, "Service Disconnected ", Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Asks for details of every id in listener.productIds; the answers reach onSkuDetailsResponse,
     * which launches the flows.
     */
    public void queryDefaultProducts() {
        querySkuDetails(listener.productIds.toArray(new String[0]));
    }
    /**
     * Queries in-app purchases. A null or empty list is only logged, and any other list goes to
     * handlePurchases.
     */
    public void queryExistingPurchases() {
        if (!billingClient.isReady()) {
            Log.e("BILLING", "queryPurchases: BillingClient is not ready");
        }
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                if (list == null || list.size() <= 0) {

                    Log.i("BILLING", "No existing in app purchases found.");
                } else {
                    Log.i("BILLING", "Existing purchases: ${purchases}");
                    handlePurchases(list);
                }
            }
        });
    }
    /**
     * Copies the varargs into a list and asks for INAPP details, with this object as the response
     * listener.
     */
    public void querySkuDetails(String... skus) {
        List<String> skuList = new ArrayList<> ();
        Collections.addAll(skuList, skus);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), this);
    }
    /** Hears a purchase flow's outcome: the purchase once it is verified and applied. */
    public interface PurchaseFinishedListener {
        void onPurchaseFinished(Purchase purchase);
    }

    /** Hears what the store says was bought: the purchases, empty when the query failed. */
    public interface SimStateCallback {
        void onQueryFinished(List<Purchase> purchases);
    }

    /** The store client is not connected, so a purchase or query cannot start. */
    public static class SimStateException extends Exception {
        public SimStateException(String message) {
            super(message);
        }
    }

    private String publicKey;

    /**
     * Leaves activity and listener null until startBillingConnection or launchPurchase sets them.
     */
    public BillingManager() {
    }

    /** The purchase helper of an activity; key is the app's store key as the activity builds it. */
    public BillingManager(Activity activity, String key) {
        this.activity = activity;
        this.publicKey = key;
    }

    /**
     * Connects to the store. Once it answers OK, setupListener hears onCellUpdate and may query;
     * with no store (BILLING_UNAVAILABLE) nothing follows, so nothing counts as bought.
     */
    public void startSetup(final Callbacks.CellUpdateListener setupListener) {
        // Unlike startBillingConnection, this does not set listener or query purchases. It only
        // reports a successful connection through onCellUpdate.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    setupListener.onCellUpdate();
                } else {
                    Log.i("BILLING", "Billing setup failed: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i("BILLING", "Billing service disconnected");
            }
        });
    }

    /**
     * Starts the store's purchase flow for sku; finishedListener hears the purchase once it is
     * verified and applied. requestCode and payload are kept by the store client of old; this
     * client returns purchases through onPurchasesUpdated.
     */
    public void launchPurchase(Activity activity, final String sku, int requestCode,
            final PurchaseFinishedListener finishedListener, String payload) throws SimStateException {
        // Throws instead of queuing, so the caller must wait until startSetup has reported
        // onCellUpdate.
        if (billingClient == null || !billingClient.isReady()) {
            throw new SimStateException("billing client not ready");
        }
        this.activity = activity;
        final List<String> skus = Collections.singletonList(sku);
        // setPremium does nothing here. purchaseApplying stores the purchase, and
        // onPurchaseApplied hands it to finishedListener, so the reported purchase is the one just
        // applied.
        this.listener = new PremiumListener(skus) {
            private Purchase applied;

            @Override
            public void setPremium(boolean premium) {
            }

            @Override
            public void onPurchaseApplied() {
                if (finishedListener != null) finishedListener.onPurchaseFinished(applied);
            }

            @Override
            void purchaseApplying(Purchase p) {
                applied = p;
            }
        };
        // Path: onSkuDetailsResponse launches the flow, and the store answers through
        // onPurchasesUpdated, then handlePurchases, then applyPurchase.
        querySkuDetails(sku);
    }

    /** This store client answers purchases through onPurchasesUpdated, never through results. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Asks the store what was bought; callback hears the purchases (empty on failure). */
    public void query(final SimStateCallback callback) throws SimStateException {
        if (billingClient == null || !billingClient.isReady()) {
            throw new SimStateException("billing client not ready");
        }
        // A non-zero code or a null list reaches the callback as an empty list. A null callback is
        // skipped.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                if (callback != null) {
                    callback.onQueryFinished(billingResult.getResponseCode() == 0 && list != null
                            ? list : new ArrayList<Purchase>());
                }
            }
        });
    }

    public String getLicenseKey() {
        // Base64-decodes the URL-safe seed and turns the bytes into a String with the platform
        // default charset.
        return new String(Base64.decode(getLicenseSeed().getBytes(), Base64.URL_SAFE));
    }
}
