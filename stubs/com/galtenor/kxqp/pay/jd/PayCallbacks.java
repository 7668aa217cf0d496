// Stand-in for the JD Pay SDK's callbacks (see PayLauncher).
package com.galtenor.kxqp.pay.jd;

public class PayCallbacks {

    public interface ResultCallback {
        void onResult(PayResponse response);
    }
}
