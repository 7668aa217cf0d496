package com.galtenor.kxqp.net.http;

/**
 * Status code and body text of an answer. A request that got no answer has code -1 and an empty
 * body.
 */
public class HttpResponse {
    private final int code;
    private final ResponseBody body;

    HttpResponse(int code, String content) {
        this.code = code;
        this.body = new ResponseBody(content);
    }

    public int code() {
        return code;
    }

    public int getCode() {
        return code;
    }

    public ResponseBody body() {
        return body;
    }

    public ResponseBody getBody() {
        return body;
    }

    public static class ResponseBody {
        private final String content;

        ResponseBody(String content) {
            this.content = content;
        }

        public String string() {
            return content;
        }

        public String getContent() {
            return content;
        }
    }
}
