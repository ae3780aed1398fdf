// Stand-in for the Facebook SDK 3 (not the real SDK): the outcome of a Graph request.
package com.facebook;

public class Response {

    private final Request request;
    private final Exception error;

    Response(Request request, Exception error) {
        this.request = request;
        this.error = error;
    }

    @Override
    public String toString() {
        return "Response{request=" + request + ", error=" + (error == null ? "none" : error.getMessage()) + "}";
    }
}
