package com.galtenor.kxqp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galtenor.app.AppUtils;

import java.io.File;

/**
 * Started by ShareReceiver with the "gpath" of a picture a clone asks to share: offers the
 * picture to the apps that take a shared image, then closes.
 */
public class ShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String gpath = getIntent().getStringExtra("gpath");
        if (gpath != null && new File(gpath).isFile()) {
            try {
                Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, AppUtils.getUriForFile(this, new File(gpath)))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, null));
            } catch (Exception e) {
                Log.e("ShareActivity", "share " + gpath + ": " + e);
            }
        }
        finish();
    }
}
