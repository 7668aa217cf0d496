/*
 * Holds what the UI shows for one background process: its icon, name, package name, uid, memory
 * size, whether it is checked or a user app, which helper package it belongs to, and whether a
 * 64-bit engine started it. Most fields are read and written through plain getters and setters.
 * There is no validation, so unset fields keep Java's defaults: null, 0 or false.
 */
package com.galtenor.kxqp.ui;

import android.graphics.drawable.Drawable;

/**
 * 后台进程
 */

public class BackTaskInfo {
    private Drawable icon;/*该进程图标*/
    private String name;/*该进程名称*/
    private String packName;/*该进程的包名*/
    private int uid;/*该进程的uid*/
    private float memsize;/*内存*/
    private boolean checked; /*是否被选中*/
    private boolean isUser;/*是否是用户应用*/
    private String belongFfhPkg;/*该进程属于的助手进程*/
    private boolean isFromArm64Engin;//是否为64位引擎启动的进程

    public boolean isFromArm64Engin() {
        return isFromArm64Engin;
    }

    public void setFromArm64Engin(boolean fromArm64Engin) {
        isFromArm64Engin = fromArm64Engin;
    }


    /**
     * Prints every field, including the icon's own toString, so a logged entry shows the complete
     * state, unset nulls included.
     */
    @Override
    public String toString() {
        return "BackTaskInfo{" +
                "icon=" + icon +
                ", name='" + name + '\'' +
                ", packName='" + packName + '\'' +
                ", uid=" + uid +
                ", memsize=" + memsize +
                ", checked=" + checked +
                ", isUser=" + isUser +
                ", belongFfhPkg='" + belongFfhPkg + '\'' +
                ", isFromArm64Engin=" + isFromArm64Engin +
                '}';
    }

    public Drawable getIcon() {
        return icon;
    }
    public void setIcon (Drawable icon){
        this .icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public float getMemsize() {
        return memsize;
    }

    public void setMemsize(float memsize) {
        this.memsize = memsize;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getBelongFfhPkg() {
        return belongFfhPkg;
    }

    public void setBelongFfhPkg(String belongFfhPkg) {
        this.belongFfhPkg = belongFfhPkg;
    }
}
