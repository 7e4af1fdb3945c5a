package com.reyun.solar.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.fenvitra.bcm.IDjSdkBase;
import com.fenvitra.platform.SolarEngine.DjSolarEngineSdk;
import com.reyun.solar.engine.utils.store.SPUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/**
 * The analytics SDK as the app starts it (DjSolarEngineSdk), against a receiver on 127.0.0.1 that
 * the stored settings point it at.
 */
@RunWith(RobolectricTestRunner.class)
public class SolarEngineManagerTest {

    private Application app;
    private HttpServer server;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private volatile boolean knowsInstalls = true;

    @Before
    public void setUp() throws Exception {
        System.out.println("TIMING setup " + System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        // A device grants this normal permission at install.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // The SDK's singletons outlive a test in the shared sandbox, as they would not outlive
        // the process.
        ReflectionHelpers.setField(SolarEngineManager.getInstance(), "initialized", new AtomicBoolean(false));
        SolarEngineManager.getInstance().isInit = false;
        for (String field : new String[]{"sharedPreferences", "userInfo", "settingInfo", "propertyManager"}) {
            ReflectionHelpers.setField(Global.getInstance(), field, null);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/datareceiver/receive/v1/api", this::receiveEvents);
        server.createContext("/receiver/api/sdk/attr", this::answerAttribution);
        server.start();
        ShadowLog.clear();
        ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String extraSettings) throws Exception {
        String domain = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JSONObject settings = new JSONObject(extraSettings).put("receiverDomain", domain).put("receiverSDKLogDomain", domain);
        app.getSharedPreferences("solar_engine_sp", 0).edit().putString("setting_data", settings.toString()).commit();
        long t = System.currentTimeMillis();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("TIMING activity " + (System.currentTimeMillis() - t));
        DjSolarEngineSdk.getInstance().initSdk(activity, new IDjSdkBase.IOnInitSdkCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(int errCode, String szErrorMsg) {
            }
        });
        DjSolarEngineSdk.getInstance().initSolarEngine("test_channel");
    }

    private void receiveEvents(HttpExchange exchange) throws IOException {
        try {
            JSONArray batch = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < batch.length(); i++) {
                received.add(batch.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        answer(exchange, "{\"status\":0}");
    }

    private void answerAttribution(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (JSONObject event : received) {
                if (knowsInstalls && "_appInstall".equals(event.optString("_event_name"))
                        && event.optString("_distinct_id").equals(request.optString("_distinct_id"))) {
                    JSONObject data = new JSONObject().put("_distinct_id", event.getString("_distinct_id"))
                            .put("_channel", event.getJSONObject("properties").optString("_channel"))
                            .put("install_time", event.getLong("_out")).put("attribution_platform", "local");
                    answer(exchange, new JSONObject().put("status", 0).put("data", data).toString());
                    return;
                }
            }
            answer(exchange, "{\"status\":1,\"msg\":\"no install event\"}");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject await(Predicate<JSONObject> which) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (JSONObject event : received) {
                if (which.test(event)) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not received; got " + received);
    }

    private JSONObject awaitEvent(String name) throws InterruptedException {
        return await(e -> name.equals(e.optString("_event_name")));
    }

    private static String awaitLog(String tag, String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(prefix)) {
                    return item.msg;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no log " + prefix);
    }

    @Test
    public void startSendsInstallAndTheAttributionReachesTheListener() throws Exception {
        long t0 = System.currentTimeMillis();
        start("{}");
        System.out.println("TIMING start " + (System.currentTimeMillis() - t0));
        JSONObject install = awaitEvent("_appInstall");
        System.out.println("TIMING install " + (System.currentTimeMillis() - t0));
        assertEquals("YOUR_SOLAR_ENGINE_APP_KEY", install.getString("_appkey"));
        assertEquals("YOUR_SOLAR_ENGINE_APP_ID", install.getString("_tenant_id"));
        assertFalse(install.getString("_distinct_id").isEmpty());
        assertEquals("test_channel", install.getJSONObject("properties").getString("_channel"));
        assertTrue(install.getJSONObject("properties").getBoolean("_is_first_time"));

        String success = awaitLog("DjSolarEngineSdk", "onAttributionSuccess: ");
        JSONObject data = new JSONObject(success.substring("onAttributionSuccess: ".length()));
        assertEquals(install.getString("_distinct_id"), data.getString("_distinct_id"));
        assertEquals("local", SolarEngineManager.getInstance().getAttribution().getString("attribution_platform"));
    }
}
