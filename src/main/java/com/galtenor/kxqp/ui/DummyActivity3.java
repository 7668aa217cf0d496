/*
 * Hosts the current insert strategy from InterstitialAdManager while it shows its ad; it finishes
 * at once when there is no strategy and finishes whenever it is paused.
 */
package com.galtenor.kxqp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.galtenor.kxqp.avds.interstitial.InsertParallelStrategy;
import com.galtenor.kxqp.avds.interstitial.InterstitialAdManager;

public class DummyActivity3 extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DummyActivity3", "onCreate: ");
        InsertParallelStrategy strategy = InterstitialAdManager.getInstance().getInsertStrategy();
        if (strategy != null) {
            strategy.showAd(null);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DummyActivity3", "onResume: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("DummyActivity3", "onPause: ");
        // Finishing on pause means the activity does not stay behind in the back stack once
        // another screen covers it.
        finish();
    }
}
