/*
 * Holds the list of apps the backup offers; isValid needs the list to be present and non-empty.
 */
package com.galtenor.kxqp.model;

import java.util.List;

/** The apps the backup offers. */
public class BackupAppConfigBean {
    private List<String> data;

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public boolean isValid() {
        return data != null && !data.isEmpty();
    }

    @Override
    public String toString() {
        return "BackupAppConfigBean{" + data + "}";
    }
}
