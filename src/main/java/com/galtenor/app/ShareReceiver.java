/*
 * Reacts to the app-specific share broadcast by remembering the context and gpath extra, or by
 * showing an upload-error toast when the error extra is set. Otherwise it queues message 0 on a
 * handler, which loads ShareActivity through Reflecting and starts it with gpath in a new task.
 * Removing pending messages before sending collapses repeated broadcasts into one launch.
 */
package com.galtenor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galtenor.kxqp.util.Reflecting;

public class ShareReceiver extends BroadcastReceiver {

    private Context context;
    private String gpath;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return;
        }
        if (action.equals(context.getPackageName() + ".share")) {
            this.context = context;
            gpath = intent.getStringExtra("gpath");

            boolean uploadError = intent.getBooleanExtra("error", false);
            if (uploadError) {
                // The message string is found by resource name at runtime rather than through a
                // generated R constant.
                Toast.makeText(this.context, this.context.getResources().getString(this.context.getResources().getIdentifier("upload_error", "string", this.context.getPackageName())), Toast.LENGTH_SHORT).show();
                return;
            }

            Log.d("ShareReceiver", "onReceive mContext = " + this.context);
            handler.removeMessages(0);
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Bound to the looper of the thread that builds the receiver; manifest-declared receivers are
     * built on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                startShareActivity();
            }
        }
    };

    private void startShareActivity() {
        // The application class loader is stored only when none has been set yet.
        if(Reflecting.mClassLoader == null){
            ClassLoader classLoader = context.getApplicationContext().getClassLoader();
            Reflecting.mClassLoader = classLoader;
        }

        Class<?> cls = Reflecting.getClass("com.galtenor.kxqp.ShareActivity");
        Intent intent = new Intent(context, cls);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-Activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("gpath", gpath);
        context.startActivity(intent);
    }
}
