package com.galtenor.kxqp.model;

/** A server answer: code 1 for success, a message, and the data. */
public class ResponseData<T> {
    public int code;
    public String msg;
    public T data;
}
