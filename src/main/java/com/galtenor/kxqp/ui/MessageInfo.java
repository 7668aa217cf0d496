/*
 * Mutable holder for one message: a title, its content text and a checked flag, each unset until
 * its setter runs.
 */
package com.galtenor.kxqp.ui;

public class MessageInfo {
    private CharSequence title;
    private CharSequence content;
    private boolean checked;

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getContent() {
        return content;
    }

    public void setContent(CharSequence content) {
        this.content = content;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
