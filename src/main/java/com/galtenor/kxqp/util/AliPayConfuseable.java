package com.galtenor.kxqp.util;

import com.galtenor.kxqp.baseinterface.Confuseable;

/**
 * Prepares the Alipay plug-in jar for loading. The jar is loaded as it is stored: a copy to
 * destPath when the two paths differ, nothing when they are the same file.
 */
public class AliPayConfuseable implements Confuseable {

    @Override
    public void decode(String srcPath, String destPath) {
        if (srcPath == null || destPath == null || new java.io.File(srcPath).equals(new java.io.File(destPath))) {
            return;
        }
        FileUtil.copyFile(srcPath, destPath);
    }
}
