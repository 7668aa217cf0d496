/*
 * Gates debug logging behind the DEBUG flag inherited from LogUtil.Base. init sets that flag and
 * the operate-log switch once per process. logLazy builds its message only when debugging is on,
 * and logLong splits long messages into 300-character pieces.
 */
package com.galtenor.kxqp.util;

/**
 * Describe:控制Log开关
 */
public class DebugLog extends LogUtil.Base {

    private static boolean init;

    public static void init(boolean debug, boolean enableOperateLog) {
        if (!init) {
            init = true;
            DEBUG = debug;
            com.galtenor.kxqp.report.log.OperateLog.enabled = enableOperateLog;
        }
    }

    public static void logLazy(String tag, MessageSupplier supplier) {
        if (DEBUG) log(tag, supplier.get());
    }

    public static void logLong(String tag, String msg) {
        if (DEBUG) {
            while (msg.length() > 300) {
                log(tag, msg.substring(0, 300));
                msg = msg.substring(300);
            }
            log(tag, msg);
        }
    }


    @FunctionalInterface
    interface MessageSupplier {
        String get();
    }
}
