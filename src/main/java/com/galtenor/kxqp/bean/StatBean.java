/*
 * Public size, count, label, two integer ids and a package name, with no methods.
 */
package com.galtenor.kxqp.bean;

public class StatBean {
    public int size;
    public int count;
    public String label;
    public int chid;
    public int subChid;
    public String pkgName;
}
