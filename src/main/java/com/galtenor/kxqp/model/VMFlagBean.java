package com.galtenor.kxqp.model;

/** The engine capability flags the server sets for a package. */
public class VMFlagBean {
    private String pkg;
    private long flag;

    public String getPkg() {
        return pkg;
    }

    public long getFlag() {
        return flag;
    }
}
