/*
 * Assembles a URL from a base path and an ordered list of key/value pairs. Each key and value is
 * percent-encoded with Uri.encode, and the pairs are joined with "?" and "&".
 */
package com.galtenor.kxqp.util;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class UrlBuilder {
    private String path;

    private ArrayList<UrlParam> params;
    
    public UrlBuilder() {
        super();
        params = new ArrayList<UrlParam>();
    }
    
    /**
     * A null key or value is logged and dropped. Duplicate keys are all kept, in insertion order.
     */
    public void addParam(String key, String value) {
        if (key == null || value == null) {
            Log.e("UrlUtil", "key:" + key + " value:" + value);
        } else {
            params.add(new UrlParam(key, value));
        }
    }
    
    public void setBasePath(String path) {
        this.path = path;
    }
    
    public String build() {
        if (path == null) {
            Log.e("UrlUtil", "path is null");
            return null;
        }
        boolean firstParam = true;
        StringBuilder sb = new StringBuilder(path);
        for (UrlParam param : params) {
            if (firstParam) {
                sb.append("?");
                firstParam = false;
            } else {
                sb.append("&");
            }
            sb.append(Uri.encode(param.name)).append("=").append(Uri.encode(param.value));
        }
        Log.v("UrlUtil", sb.toString());
        return sb.toString();
    }
    
    public class UrlParam {
        String name;
        String value;
        
        public UrlParam(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
