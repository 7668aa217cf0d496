package com.galtenor.kxqp.baseinterface;

/** Answer of the OAID SDK: whether the device supports an OAID, and the id. */
public interface IOAIDCallback {
    void onSupport(boolean isSupport, String udid);
}
