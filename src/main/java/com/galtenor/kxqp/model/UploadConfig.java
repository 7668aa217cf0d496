package com.galtenor.kxqp.model;

/** Where and how pictures are uploaded: the upload url, the token, the key prefix, the largest size and the public domain. */
public class UploadConfig {
    public String upload;
    public String token;
    public String path;
    public long size;
    public String domain;
}
