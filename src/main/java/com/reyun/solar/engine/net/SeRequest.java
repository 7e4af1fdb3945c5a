package com.reyun.solar.engine.net;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;

/**
 * 请求构造器: a JSON POST to one url.
 */
public final class SeRequest {
    private static final String TAG = "SELog.SeRequest";

    String url;
    int timeout = Command.Request.SE_REQUEST_TIMEOUT;
    String body;

    private SeRequest() {
    }

    public static SeRequest create() {
        return new SeRequest();
    }

    public SeRequest url(String url) {
        this.url = url;
        return this;
    }

    /**
     * @param timeout connect and read timeout in ms
     */
    public SeRequest timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Returns null when the request can't be sent: an empty body or a timeout that is not above 0.
     */
    public SeRequest post(String jsonBody) {
        if (Objects.isEmpty(jsonBody)) {
            Global.getInstance().getLogger().logError(TAG, Command.ErrorMessage.BODY_LENGTH_ERROR);
            return null;
        }
        if (timeout <= 0) {
            Global.getInstance().getLogger().logError(TAG, Command.ErrorMessage.TIMEOUT_ERROR);
            return null;
        }
        body = jsonBody;
        return this;
    }
}
