package com.galtenor.kxqp.baseinterface;

/** Result of an OPPO payment. */
public interface OppoPayCallBack {
    void onSuccess(String result);

    void onFailure(String message, int code);
}
