/*
 * Holds the parameters for one file upload: action, file name, package, host and token. They are
 * set once in the constructor and never changed, and isValid reports whether the required ones are
 * present.
 */
package com.galtenor.kxqp.bean;

import android.text.TextUtils;

public class UpFileLoadBean {

    private String action;
    private String filename;
    private String pkg;
    private String host;
    private String token;
    /**
     * No setter or constructor argument sets this, so it is always 0.
     */
    private int fileType = 0;

    /**
     * Takes token before host, the reverse of the field order, so callers must pass them in this
     * order.
     */
    public UpFileLoadBean(String action, String filename, String pkg, String token, String host) {
        this.action = action;
        this.filename = filename;
        this.pkg = pkg;
        this.token = token;
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public String getAction() {
        return action;
    }

    public String getFilename() {
        return filename;
    }

    public String getPkg() {
        return pkg;
    }

    public String getToken() {
        return token;
    }

    /**
     * Requires non-empty action, filename, token and host. pkg is not checked, so a null or empty
     * package still passes.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(action) && !TextUtils.isEmpty(filename)
                && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(host);
    }

    public int getFileType() {
        return fileType;
    }

    @Override
    public String toString() {
        return "UpFileLoadBean{" +
                "action='" + action + '\'' +
                ", filename='" + filename + '\'' +
                ", pkg='" + pkg + '\'' +
                ", host='" + host + '\'' +
                ", token='" + token + '\'' +
                ", fileType=" + fileType +
                '}';
    }
}
