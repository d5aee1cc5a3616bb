// Stand-in for the store's in-app billing service, which is not rebuilt here: it hands out the buy
// intent in a Bundle the way the store's service does ("RESPONSE_CODE" 0 and the "BUY_INTENT"
// PendingIntent), which opens StandInBuyActivity.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StandInBillingService {

    public static Bundle getBuyIntent(Context context, String sku, String developerPayload) {
        Intent intent = new Intent(context, StandInBuyActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }
}
