/*
 * Robolectric tests of the billing flow. A purchase starts MRGSGoogleBillingActivity, which
 * launches the store's screen through an intent sender. The result handed back to that activity
 * reaches the delegate as a completed or a failed purchase. The tests also check that cancelling
 * is reported exactly once across a full lifecycle and that a result under a foreign request code
 * is ignored.
 */
package ru.pelraro.mrgservice;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.android.vending.billing.StandInBuyActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  final Application app = RuntimeEnvironment.getApplication();
  final List<String> heard = new ArrayList<>();

  // The game buys "gems"; the billing activity opens and launches the store's screen.
  ActivityController<MRGSGoogleBillingActivity> buy() {
    MRGSGoogleBilling billing = MRGSGoogleBilling.getInstance();
    // Every delegate call is recorded as one string in heard, so each test compares a single
    // string.
    billing.setDelegate(new MRGSGoogleBilling.Delegate() {
      public void onPurchaseComplete(String id, String data, String sign) { heard.add("paid " + id + " " + data + " " + sign); }
      public void onPurchaseFail(String error, String id, String data) { heard.add("fail " + id + " " + data); }
    });
    billing.buy(app, "gems");
    // The billing activity is built from the intent the application started and is driven up to
    // resumed by setup.
    return Robolectric.buildActivity(MRGSGoogleBillingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
  }

  @Test
  public void purchaseThroughTheStoreScreen() {
    ActivityController<MRGSGoogleBillingActivity> c = buy();
    ShadowActivity billing = shadowOf(c.get());
    // The request code the billing activity used is fed back with the result so that the result is
    // accepted.
    int code = billing.getLastIntentSenderRequest().requestCode;
    ShadowActivity store = shadowOf(Robolectric.buildActivity(StandInBuyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
    // Whatever result the store screen left is handed back; the assertion below expects a failed
    // purchase of gems with no data.
    billing.callOnActivityResult(code, store.getResultCode(), store.getResultIntent());
    assertTrue(c.get().isFinishing());
    c.pause().stop();
    assertEquals("[fail gems null]", heard.toString());

    heard.clear();
    // A second purchase reuses the first request code, which the expected paid report shows is
    // still accepted.
    billing = shadowOf(buy().get());
    // the test plays a store screen that was paid
    billing.callOnActivityResult(code, RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\"}").putExtra("INAPP_DATA_SIGNATURE", "sig"));
    assertEquals("[paid gems {\"productId\":\"gems\"} sig]", heard.toString());
  }

  @Test
  public void cancelReportedOnceAndForeignResultIgnored() {
    // A full lifecycle with no result must report one failure, and its product id is empty.
    buy().pause().stop().restart().resume().pause().stop().destroy();
    assertEquals("[fail  null]", heard.toString());

    heard.clear();
    ActivityController<MRGSGoogleBillingActivity> c = buy();
    // A result under request code 7 is expected to be ignored: no report, and the activity does
    // not finish.
    shadowOf(c.get()).callOnActivityResult(7, RESULT_OK, new Intent());
    assertFalse(c.get().isFinishing());
    assertEquals("[]", heard.toString());
  }
}
