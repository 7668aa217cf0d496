/*
 * Holds title, subtitle and hint strings that start empty rather than null, so getSubtitle and
 * getHint return "" until set. title can be set but has no getter here.
 */
package com.galtenor.kxqp.bean;

public class LabelBean {
    String title = "";
    String subtitle = "";
    String hint = "";

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
