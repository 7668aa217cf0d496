/*
 * Concatenates string arrays and uses that to assemble the fixed name "tmpSyncFile" from pieces.
 */
package com.galtenor.kxqp.util;

/**
 * 字符串数组拼接工具类
 */
public class StringArrayJoiner {
    private static StringArrayJoiner instance;

    private StringArrayJoiner() {
    }

    public static StringArrayJoiner getInstance() {
        if (instance == null) {
            instance = new StringArrayJoiner();
        }
        return instance;
    }

    /**
     * 使用数组方式构建tmpSyncFile字符串
     */
    public String buildConstantString() {
        String[] parts = {"tmp" + "S", "ync" + "Fil", "e"};
        return joinStrings(parts);
    }

    /**
     * 字符串数组拼接
     */
    public String joinStrings(String[] strings) {
        // Joins in array order with no separator. An empty array gives "", and a null element is
        // appended as the text "null".
        String result = "";
        for (String str : strings) {
            result = result + str;
        }
        return result;
    }

}
