package com.galtenor.app;

/** Names the process a log line comes from: the part of the process name after ':', or "main". */
public class SessionHelper {
    public static String getTagSuffix() {
        String name = ListUtil.getProcessName();
        if (name == null) {
            return "main";
        }
        int i = name.indexOf(':');
        return i >= 0 ? name.substring(i + 1) : "main";
    }
}
