/*
 * Sends JSON POST requests on a shared cached thread pool and reports each outcome through a
 * callback on that pool thread. enqueue checks the request, and execute does the blocking
 * exchange, folding every outcome, exceptions included, into an SeResponse. enqueue then calls
 * onSuccess or onFailed depending on whether that response has a body. HTTPS connections use the
 * trust manager and hostname verifier from the global config when they are set, and the single
 * instance lives in a holder class.
 */
package com.reyun.solar.engine.net;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * 网络请求客户端: runs each request on a background thread and answers through its callback.
 * A 2xx answer with a body is a success; anything else is a failure.
 */
public final class SeHttpClient {
    private static final String TAG = "SELog.SeHttpClient";

    /**
     * A cached pool starts a new thread whenever none is idle, so simultaneous requests run in
     * parallel instead of waiting in line.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(r -> new Thread(r, "SE_HTTP"));

    private SeHttpClient() {
    }

    public static SeHttpClient getInstance() {
        return ClassHolder.INSTANCE;
    }

    public void enqueue(final SeRequest request, final SeCallBack callBack) {
        executorService.execute(() -> {
            if (Objects.isNull(request)) {
                Global.getInstance().getLogger().logError(TAG, Command.ErrorMessage.HTTP_REQUEST_NULL);
                // The callback receives a null request here, so callbacks must not assume one.
                callBack.onFailed(null, new SeResponse(Command.CODE.RESPONSE_NULL_CODE, Command.ErrorMessage.RESPONSE_NULL, null));
                return;
            }
            SeResponse response = execute(request);
            // Only execute's path for a 2xx answer with content sets a body, so a 204 and a 500
            // both end in onFailed.
            if (Objects.isNotNull(response.body())) {
                callBack.onSuccess(request, response);
            } else {
                callBack.onFailed(request, response);
            }
        });
    }

    /**
     * Returns a response with a body only for a 2xx answer that has one.
     */
    private SeResponse execute(SeRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                applySecurity((HttpsURLConnection) connection);
            }
            connection.setRequestMethod(Command.METHOD.POST);
            connection.setConnectTimeout(request.timeout);
            connection.setReadTimeout(request.timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty(Command.HTTPHEADER.CONTENT_TYPE, Command.HTTPHEADER.DEFAULT_CONTENT_TYPE_JSON);
            connection.setRequestProperty(Command.HTTPHEADER.ACCEPT_ENCODING, Command.HTTPHEADER.UTF_8);
            // Closing the stream before the status is read ensures the whole body has been
            // written.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.getBytes(Command.HTTPHEADER.UTF_8));
            }
            int code = connection.getResponseCode();
            // Example: a 404 returns code 404 with a formatted failure message, and 3xx answers
            // count as failures too.
            if (code < 200 || code >= 300) {
                return new SeResponse(code, String.format(Command.ErrorMessage.REPORT_EVENT_FAILED, code), null);
            }
            String content = read(connection.getInputStream());
            // A 2xx answer with empty content, such as a 204, becomes RESPONSE_NULL_CODE rather
            // than a success.
            if (Objects.isEmpty(content)) {
                return new SeResponse(Command.CODE.RESPONSE_NULL_CODE, Command.ErrorMessage.RESPONSE_NULL, null);
            }
            return new SeResponse(code, connection.getResponseMessage(), new SeResponseBody(content));
        } catch (Exception e) {
            // Runtime exceptions are caught here as well, for example from a null url or body, and
            // they also become RESPONSE_IO_ERROR_CODE.
            Global.getInstance().getLogger().logError(TAG, "request failed: " + request.url, e);
            return new SeResponse(Command.CODE.RESPONSE_IO_ERROR_CODE, Command.ErrorMessage.RESPONSE_IO, null);
        } finally {
            if (Objects.isNotNull(connection)) {
                // Runs on every path, so the connection is released even after an exception.
                connection.disconnect();
            }
        }
    }

    /**
     * Uses the config's trust manager and hostname verifier when the app gave them.
     */
    private static void applySecurity(HttpsURLConnection connection) throws Exception {
        SolarEngineConfig config = Global.getInstance().getConfig();
        if (Objects.isNotNull(config.getTrustManager())) {
            // A new TLS context is built for each connection. The null key managers and random
            // source mean the defaults are used, and the app's trust manager alone decides
            // certificate trust.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{config.getTrustManager()}, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        if (Objects.isNotNull(config.getHostnameVerifier())) {
            connection.setHostnameVerifier(config.getHostnameVerifier());
        }
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once, after all bytes are collected, keeps multibyte UTF-8 characters
            // intact even when a 4096-byte read splits them.
            return out.toString(Command.HTTPHEADER.UTF_8);
        }
    }

    /**
     * Class initialization creates the instance on the first getInstance call, and the JVM makes
     * that initialization thread-safe.
     */
    private static final class ClassHolder {
        private static final SeHttpClient INSTANCE = new SeHttpClient();
    }
}
