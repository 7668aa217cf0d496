/*
 * Copies the latest text of any field it watches into the shared static textshare on every change;
 * the before and after callbacks do nothing.
 */
package com.galtenor.kxqp.ui;

import android.text.Editable;
import android.text.TextWatcher;

public class TextShare implements TextWatcher {

    public static String textshare;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        textshare = charSequence.toString();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
