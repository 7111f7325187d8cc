/*
 * Runs a single ad-removal purchase as soon as the screen is created. onCreate connects the
 * billing client, queryAndBuy looks up the ad_removal in-app product and launches the store's
 * purchase flow, and onPurchasesUpdated handles the outcome. A finished purchase is acknowledged
 * if needed, turns ads off in AppCache, reopens BaseActivity with refresh_ad and closes the
 * screen. A failed setup, lookup or purchase result instead ends in notBought, which shows a
 * message and finishes. The billing client lives as long as the activity and its connection is
 * ended in onDestroy.
 */
package com.dorroria.lovedays;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dorroria.lovedays.utils.AppCache;

import java.util.Collections;
import java.util.List;

/**
 * The ad-removal offer: one in-app purchase through the store. Once bought, ads are turned off and
 * BaseActivity is reopened with refresh_ad; otherwise the user is told and ads stay on.
 */
public class ADBlockActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Product id requested from the store and matched against each returned purchase's SKUs.
     */
    public static final String SKU_AD_REMOVAL = "ad_removal";

    /**
     * Built in onCreate with this activity as the purchase listener; onDestroy ends its
     * connection.
     */
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The billing library needs enablePendingPurchases before build; a pending purchase then
        // arrives in a state other than PURCHASED and is skipped below.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // The connection is asynchronous, so the purchase flow can only start from the setup
        // callback.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any non-OK setup result, such as billing being unavailable, closes the screen
                // with the unavailable message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryAndBuy();
                } else {
                    notBought();
                }
            }

            // Nothing is done here when the service disconnects; the screen stays as it is.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * The result of launchBillingFlow does not come back here but later through
     * onPurchasesUpdated.
     */
    private void queryAndBuy() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SKU_AD_REMOVAL))
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // An OK code with a null or empty list means the store knows no such product, and
                // it is handled like an error.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null && !list.isEmpty()) {
                    // Only ad_removal was requested, so the first entry is taken as its details.
                    billingClient.launchBillingFlow(ADBlockActivity.this,
                            BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build());
                } else {
                    notBought();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only a finished purchase of ad_removal counts; a pending one or one for another
                // product falls through to notBought.
                if (purchase.getSkus().contains(SKU_AD_REMOVAL)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The store wants each purchase acknowledged once; the empty listener ignores
                    // the outcome, so ads are switched off even if acknowledgement fails.
                    if (!purchase.isAcknowledged()) {
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(),
                                new AcknowledgePurchaseResponseListener() {
                                    @Override
                                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                                    }
                                });
                    }
                    AppCache.getInstance().setAdOn(false);
                    Toast.makeText(this, getString(R.string.adblock_done), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, BaseActivity.class).putExtra("refresh_ad", true));
                    finish();
                    // Returning here stops the loop at the first matching purchase and keeps
                    // notBought from running after finish.
                    return;
                }
            }
        }
        // Reached on a non-OK code, a null list, a user cancel, or when no finished ad_removal
        // purchase is present.
        notBought();
    }

    /**
     * The toast and finish are posted to the UI thread, so this works whichever thread the billing
     * callback runs on.
     */
    private void notBought() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ADBlockActivity.this, getString(R.string.adblock_unavailable), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        billingClient.endConnection();
        super.onDestroy();
    }
}
