/*
 * Holds a request's text and can only be made through the nested builder, since the constructor is
 * private; the builder keeps the last content given to either setter and passes it on at build
 * time.
 */
package com.galtenor.kxqp.net.http;

/**
 * Text body of a request, sent as UTF-8.
 */
public class RequestBody {
    private final String content;

    private RequestBody(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public static class RequestBodyBuilder {
        private String content;

        public RequestBodyBuilder content(String content) {
            this.content = content;
            return this;
        }

        public RequestBodyBuilder setContent(String content) {
            return content(content);
        }

        /**
         * Builds with null content if neither setter was called.
         */
        public RequestBody build() {
            return new RequestBody(content);
        }
    }
}
