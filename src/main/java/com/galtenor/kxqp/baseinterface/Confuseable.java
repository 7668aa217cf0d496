package com.galtenor.kxqp.baseinterface;

/** Turns a stored (encoded) file into the form that is loaded, from srcPath into destPath. */
public interface Confuseable {
    void decode(String srcPath, String destPath);
}
