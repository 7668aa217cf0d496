/*
 * A FragmentActivity subclass that adds one public flag, enabled, initially true.
 */
package com.galtenor.kxqp.ui;

import androidx.fragment.app.FragmentActivity;

public class ZmFragmentActivity extends FragmentActivity{
    public boolean enabled = true;
}
