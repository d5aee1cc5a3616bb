// Stand-in for the store's in-app billing service, which is not rebuilt here: its buy screen,
// which always answers unpaid: RESULT_CANCELED with "RESPONSE_CODE" 1 (user cancelled) and no
// purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInBuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
