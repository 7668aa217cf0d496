/*
 * Contract for an object that exposes a string key and a string value.
 */
package com.galtenor.kxqp.yingyongbao;

public interface ReportKeys {
    String getKey();

    String getValue();
}
