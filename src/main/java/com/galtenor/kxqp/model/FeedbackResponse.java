package com.galtenor.kxqp.model;

/** The server's answer to a feedback: the id it was filed under. */
public class FeedbackResponse {
    public String feedbackId;
}
