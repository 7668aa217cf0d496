/*
 * A mutable box holding one boolean flag, initially false.
 */
package com.galtenor.kxqp.ui.view;

public class FlagHolder {

    public boolean flag = false;
}
