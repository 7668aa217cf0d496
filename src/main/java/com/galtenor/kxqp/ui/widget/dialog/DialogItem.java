package com.galtenor.kxqp.ui.widget.dialog;

/**
 * One button of a CustomDialog: its text and, when set (not 0), its text colour.
 */
public class DialogItem {

    private String text;
    private int textColor;

    public String getText() {
        return text;
    }

    public DialogItem setText(String text) {
        this.text = text;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public DialogItem setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }
}
