package com.galtenor.kxqp.baseinterface;

/** Result of an OPPO payment. */
public interface OppoPayCallBack {
    void onSuccess(String result);

    void onFailure(String message, int code);

    /** The OPPO payment can't be used: the app's own payment is offered instead. */
    void onUseOhterPay();
}
