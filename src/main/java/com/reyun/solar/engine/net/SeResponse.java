/*
 * Immutable result of one request; enqueue treats a non-null body as success.
 */
package com.reyun.solar.engine.net;

import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;

/**
 * 请求结果: the http code, or one of Command.CODE's codes when no answer was read.
 */
public final class SeResponse {

    private final int code;
    private final String message;
    private final SeResponseBody body;

    /**
     * Package-private, so only the net package creates responses.
     */
    SeResponse(int code, String message, SeResponseBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    /**
     * A null response yields the RESPONSE_NULL message instead of throwing.
     */
    public static String getMessage(SeResponse response) {
        return Objects.isNull(response) ? Command.ErrorMessage.RESPONSE_NULL : response.message();
    }

    public SeResponseBody body() {
        return body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
