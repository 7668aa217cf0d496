package com.galtenor.kxqp.baseinterface;

/** The OPPO payment SDK object that OppoManager holds once the SDK is loaded. */
public interface IOppoOperate {
}
