package com.reyun.solar.engine.net;

/**
 * 响应体: the text of a successful answer.
 */
public final class SeResponseBody {

    private final String content;

    SeResponseBody(String content) {
        this.content = content;
    }

    public String string() {
        return content;
    }
}
