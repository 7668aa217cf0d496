package com.galtenor.kxqp.net.http;

import java.util.Map;

/**
 * Appends the map's entries to a url as a query string, in the map's order. Values are added as
 * given: callers encode them first.
 */
public class UrlBuilder {

    public static String build(String url, Map params) {
        if (url == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(url);
        if (params != null) {
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            for (Object o : params.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                sb.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
                separator = '&';
            }
        }
        return sb.toString();
    }

    public static String buildUrl(String url, Map params) {
        return build(url, params);
    }
}
