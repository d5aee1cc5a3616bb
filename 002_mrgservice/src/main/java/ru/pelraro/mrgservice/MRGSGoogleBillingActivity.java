/*
 * Hosts the purchase screen that MRGSGoogleBilling prepares. onCreate shows an empty layout and
 * starts the PendingIntent held by MRGSGoogleBilling._instance for a result with request code
 * 124723, or finishes at once when there is no instance or no intent. A result with that code and
 * non-null data goes to purchaseComplete and closes the activity; onStop reports a cancel through
 * requestFail if nothing came back. Each method re-reads the static instance and skips its call
 * when it is null.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

public class MRGSGoogleBillingActivity extends Activity {

  /**
   * Set on any result and once a cancel is reported. When it is still false at onStop, the purchase
   * is reported as cancelled.
   */
  private boolean resultReceived = false;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Any result counts, even one with another request code or no data, so onStop will not report
    // a cancel afterwards; such a result does not finish the activity here.
    resultReceived = true;
    MRGSPayLog.log("MRGSGoogleBillingActivity.onActivityResult", "requestCode = " + requestCode + " resultCode = " + resultCode + " intent = " + intent + " intent.extra = " +
        (intent != null ? MRGSPayLog.convert(intent.getExtras()) : "(null)"));
    // 124723 matches the request code passed to startIntentSenderForResult in onCreate.
    if (requestCode == 124723 && null != intent) {
      MRGSPayLog.log("MRGSGoogleBillingActivity.onActivityResult", " getIntent is " + intent);
      
      if(MRGSGoogleBilling._instance != null) {
        MRGSGoogleBilling._instance.purchaseComplete(requestCode, resultCode, intent);
      }
      finish();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The empty layout gives the activity a view while the purchase screen runs over it.
    RelativeLayout layout = new RelativeLayout(this);
    setContentView(layout);
    
    if(MRGSGoogleBilling._instance != null) {
      PendingIntent pendingIntent = MRGSGoogleBilling._instance._pendingIntent;
      MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate", "PendingIntent is " + pendingIntent);
      if (pendingIntent != null) {
        final IntentSender intentSender = pendingIntent.getIntentSender();

        try {
          // The three zeros change no intent flags: nothing is masked, set or added.
          startIntentSenderForResult(intentSender, 124723, new Intent(), 0, 0, 0);
          MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate",
              "startIntentSenderForResult( "
              + intentSender + ", " + 124723 + ","
              + "new Intent(), " + 0 + "," + 0 + "," + 0 + ")");
        } catch (IntentSender.SendIntentException e) {
          MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate", "SendIntentExeption " + e);
          Log.e("MRGS", "BillingActivity exception " + e, e);
          finish();
        } catch (Throwable e) {
          MRGSPayLog.log("MRGSGoogleBillingActivity.onCreate", "Throwable " + e);
          Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        // Once a launch has been attempted, the method ends here; only a missing instance or
        // PendingIntent reaches the error log and finish below.
        return;
      }
    }

    MRGSLog.error("Can`t get intentSender");
    finish();
  }

  @Override
  protected void onStop() {
    // Leaving the activity without a result, for example on back or an error, is reported as a
    // user cancel. This happens once, while no result has arrived.
    if(!resultReceived && MRGSGoogleBilling._instance != null){
      resultReceived = true;
      MRGSGoogleBilling._instance.requestFail("[User canceled operation]", "", null);
    }
    super.onStop();
  }
}
