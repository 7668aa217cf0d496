/*
 * Holds a package name and an integer uid as a plain mutable pair. An unset bean prints a null
 * name and uid 0 in toString.
 */
package com.galtenor.kxqp.bean;

public class ActiveAppBean {
    private String pkgName;
    private int uid;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "ActiveAppBean{" +
                "pkgName='" + pkgName + '\'' +
                ", uid=" + uid +
                '}';
    }
}
