package com.galtenor.kxqp.push.bean;

import java.io.Serializable;

/**
 * A push message as reported to the app's service: the vendor channel it came through and its
 * content. Travels in an Intent extra, hence Serializable.
 */
public class PushBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
