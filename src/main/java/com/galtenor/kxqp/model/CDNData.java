package com.galtenor.kxqp.model;

/** The answer of the picture store to an upload. */
public class CDNData {
    public String key;
    public String hash;

    @Override
    public String toString() {
        return "CDNData{key=" + key + ", hash=" + hash + "}";
    }
}
