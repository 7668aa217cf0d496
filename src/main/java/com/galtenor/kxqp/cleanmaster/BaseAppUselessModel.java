package com.galtenor.kxqp.cleanmaster;

/**
 * One junk file found by the scan: the category and group it belongs to, where it is and how big.
 */
public class BaseAppUselessModel {
    public String category;
    public String group;
    public String path;
    public long size;

    public BaseAppUselessModel(String category, String group, String path, long size) {
        this.category = category;
        this.group = group;
        this.path = path;
        this.size = size;
    }
}
