package com.galtenor.kxqp.report.log;

/**
 * Switch of the operation log, set once by DebugLog.init.
 */
public class OperateLog {
    public static boolean enabled;
}
