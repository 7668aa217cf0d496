/*
 * Adds no members of its own; it only inherits StatusBarStyleUtil through an empty public
 * constructor.
 */
package com.galtenor.kxqp.util;

import com.galtenor.kxqp.util.style.StatusBarStyleUtil;

public class VmCapFlagBase extends StatusBarStyleUtil {

    public VmCapFlagBase() {
    }
}
