/*
 * Starts a purchase and reports its outcome to the game's delegate. buy asks StandInBillingService
 * for a buy bundle, keeps the product id and the bundle's PendingIntent on the shared instance,
 * and opens MRGSGoogleBillingActivity in a new task. The result comes back through
 * purchaseComplete, which calls onPurchaseComplete or, through requestFail, onPurchaseFail.
 * setDelegate must be called before a result arrives, since both paths call the delegate.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.StandInBillingService;

/**
 * Buys products through the billing host: its buy PendingIntent is launched by
 * MRGSGoogleBillingActivity, which hands the result back here; the game's delegate hears the outcome.
 */
public class MRGSGoogleBilling {

  public interface Delegate {
    void onPurchaseComplete(String productId, String purchaseData, String signature);

    void onPurchaseFail(String error, String productId, String purchase);
  }

  /**
   * Package-visible and reassigned by buy, so getInstance returns the object whose purchase is in
   * flight.
   */
  static MRGSGoogleBilling _instance;

  PendingIntent _pendingIntent;
  private Delegate _delegate;
  /**
   * Only one purchase is tracked: a second buy before the first result replaces the id that gets
   * reported.
   */
  private String _productId;

  public static MRGSGoogleBilling getInstance() {
    if (_instance == null) {
      _instance = new MRGSGoogleBilling();
    }
    return _instance;
  }

  public void setDelegate(Delegate delegate) {
    _delegate = delegate;
  }

  public void buy(Context context, String productId) {
    Bundle buyIntentBundle = StandInBillingService.getBuyIntent(context, productId, "");
    MRGSPayLog.log("MRGSGoogleBilling.buy", "productId = " + productId + " buyIntentBundle = " + MRGSPayLog.convert(buyIntentBundle));
    _productId = productId;
    _pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
    // Makes an instance built with new the shared one as well.
    _instance = this;
    Intent intent = new Intent(context, MRGSGoogleBillingActivity.class);
    // Android requires this flag when the context is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  void purchaseComplete(int requestCode, int resultCode, Intent data) {
    // A missing RESPONSE_CODE counts as 0, the success code.
    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    MRGSPayLog.log("MRGSGoogleBilling.purchaseComplete", "requestCode = " + requestCode + " resultCode = " + resultCode + " responseCode = " + responseCode);
    // Both checks must pass: RESULT_OK with response code 7 reports "[Purchase failed, response
    // code 7]".
    if (resultCode == Activity.RESULT_OK && responseCode == 0) {
      _delegate.onPurchaseComplete(_productId, purchaseData, signature);
    } else {
      requestFail("[Purchase failed, response code " + responseCode + "]", _productId, purchaseData);
    }
  }

  void requestFail(String error, String productId, String purchase) {
    MRGSPayLog.log("MRGSGoogleBilling.requestFail", error + " productId = " + productId);
    _delegate.onPurchaseFail(error, productId, purchase);
  }
}
