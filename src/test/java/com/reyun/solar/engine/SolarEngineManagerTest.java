package com.reyun.solar.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.fenvitra.platform.SolarEngine.DjSolarEngineSdk;
import com.reyun.solar.engine.tracker.SEUserDeleteType;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.utils.Command;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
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
    /**
     * When false, answerAttribution never finds an install and answers status 1 every time.
     */
    private volatile boolean knowsInstalls = true;
    /**
     * Counts every attribution request, matched or not.
     */
    private final AtomicInteger attributionRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device grants this normal permission at install.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        SdkTestSupport.resetSdk();
        // Port 0: the system picks a free port, which start reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/datareceiver/receive/v1/api", this::receiveEvents);
        server.createContext("/receiver/api/sdk/attr", this::answerAttribution);
        server.start();
        // Cleared so awaitLog only sees this test's output.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String extraSettings) throws Exception {
        // The SDK's own record log goes to the receiver too, rather than to its default host.
        String domain = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The extra settings are parsed first, so the two domains always override them; for
        // example {"attRetryLimit":1} gains receiverDomain and receiverSDKLogDomain.
        JSONObject settings = new JSONObject(extraSettings).put("receiverDomain", domain).put("receiverSDKLogDomain", domain);
        SdkTestSupport.startAsTheApp(settings);
    }

    private void receiveEvents(HttpExchange exchange) throws IOException {
        try {
            // Each batch is a JSON array, and every element is added to received on its own, so
            // await finds events however they were grouped.
            JSONArray batch = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < batch.length(); i++) {
                received.add(batch.getJSONObject(i));
            }
        } catch (Exception e) {
            // Wrapped so a parse failure leaves the handler as the IOException it may throw; no
            // answer is sent then.
            throw new IOException(e);
        }
        // Every parsed batch gets the status 0 answer.
        SdkTestSupport.answer(exchange, 200, "{\"status\":0}");
    }

    private void answerAttribution(HttpExchange exchange) throws IOException {
        try {
            // Counted first, so a request counts even if its body cannot be parsed.
            attributionRequests.incrementAndGet();
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The first received install whose _distinct_id equals the request's supplies the
            // answer; a request that comes before that install has reached received gets the
            // status 1 answer below.
            for (JSONObject event : received) {
                if (knowsInstalls && "_appInstall".equals(event.optString("_event_name"))
                        && event.optString("_distinct_id").equals(request.optString("_distinct_id"))) {
                    JSONObject data = new JSONObject().put("_distinct_id", event.getString("_distinct_id"))
                            .put("_channel", event.getJSONObject("properties").optString("_channel"))
                            .put("install_time", event.getLong("_out")).put("attribution_platform", "local");
                    SdkTestSupport.answer(exchange, 200, new JSONObject().put("status", 0).put("data", data).toString());
                    return;
                }
            }
            // A non-zero status with a message is what the SDK gets when no install matches.
            SdkTestSupport.answer(exchange, 200, "{\"status\":1,\"msg\":\"no install event\"}");
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private JSONObject await(Predicate<JSONObject> which) throws InterruptedException {
        // 200 rounds of 50 ms, about ten seconds; the first matching event in arrival order is
        // returned.
        for (int i = 0; i < 200; i++) {
            for (JSONObject event : received) {
                if (which.test(event)) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        // The message lists every event received so far, to show what did arrive.
        throw new AssertionError("not received; got " + received);
    }

    private JSONObject awaitEvent(String name) throws InterruptedException {
        return await(e -> name.equals(e.optString("_event_name")));
    }

    private static String awaitLog(String tag, String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                // Prefix match, since the listener messages carry JSON or a code after a fixed
                // label; the whole message is returned.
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
        start("{}");
        JSONObject install = awaitEvent("_appInstall");
        // The wrapper starts the SDK with these literal values as app key and tenant id.
        assertEquals("YOUR_SOLAR_ENGINE_APP_KEY", install.getString("_appkey"));
        assertEquals("YOUR_SOLAR_ENGINE_APP_ID", install.getString("_tenant_id"));
        assertFalse(install.getString("_distinct_id").isEmpty());
        assertEquals("test_channel", install.getJSONObject("properties").getString("_channel"));
        assertTrue(install.getJSONObject("properties").getBoolean("_is_first_time"));

        // The text after the label is the attribution data as JSON, parsed below.
        String success = awaitLog("DjSolarEngineSdk", "onAttributionSuccess: ");
        JSONObject data = new JSONObject(success.substring("onAttributionSuccess: ".length()));
        assertEquals(install.getString("_distinct_id"), data.getString("_distinct_id"));
        // attribution_platform local is what answerAttribution put into its answer, so this shows
        // the manager kept that data.
        assertEquals("local", SolarEngineManager.getInstance().getAttribution().getString("attribution_platform"));
    }

    @Test
    public void pageCallsReachTheReceiverWithTheirFieldsAndTheAccountId() throws Exception {
        start("{}");
        DjSolarEngineSdk sdk = DjSolarEngineSdk.getInstance();
        // Set before the other calls, so every following event carries player_1 as _account_id.
        sdk.onLogin("player_1");
        sdk.trackAppRegister("{\"regType\":\"wechat\",\"status\":\"success\",\"customProperties\":{\"from\":\"page\"}}");
        sdk.trackAppLogin("{\"loginType\":\"wechat\",\"status\":\"success\",\"customProperties\":{}}");
        sdk.trackPayStep("{\"orderId\":\"o1\",\"payAmount\":6.5,\"currencyType\":\"CNY\",\"payType\":\"alipay\",\"productId\":\"p1\","
                + "\"productName\":\"gems\",\"productNum\":2,\"payStatus\":1,\"failReason\":\"\",\"customProperties\":{\"shop\":\"main\"}}");
        sdk.trackOrderStatus("{\"orderId\":\"o1\",\"payAmount\":6.5,\"currencyType\":\"CNY\",\"payType\":\"alipay\",\"status\":\"paid\",\"customProperties\":{}}");
        sdk.track("level_up", "{\"level\":3}");
        // No "status": the wrapper drops the call.
        sdk.trackAppRegister("{\"regType\":\"phone\",\"customProperties\":{}}");

        // Register fields come out renamed: regType becomes _reg_type and status becomes _status,
        // while customProperties lands in custom_properties.
        JSONObject reg = awaitEvent("_appReg");
        assertEquals("player_1", reg.getString("_account_id"));
        assertEquals("wechat", reg.getJSONObject("properties").getString("_reg_type"));
        assertEquals("success", reg.getJSONObject("properties").getString("_status"));
        assertEquals("page", reg.getJSONObject("custom_properties").getString("from"));
        assertEquals("wechat", awaitEvent("_appLogin").getJSONObject("properties").getString("_login_type"));
        JSONObject pur = awaitEvent("_appPur").getJSONObject("properties");
        assertEquals("o1", pur.getString("_order_id"));
        // Delta 0: 6.5 must come back exactly.
        assertEquals(6.5, pur.getDouble("_pay_amount"), 0);
        assertEquals("gems", pur.getString("_product_name"));
        assertEquals(2, pur.getInt("_product_num"));
        assertEquals(1, pur.getInt("_pay_status"));
        assertEquals("paid", awaitEvent("_appOrder").getJSONObject("properties").getString("_status"));
        JSONObject custom = awaitEvent("level_up");
        assertEquals(3, custom.getJSONObject("custom_properties").getInt("level"));
        assertEquals("player_1", custom.getString("_account_id"));
        // The dropped register call would have carried _reg_type phone; events without properties
        // count as not matching.
        assertFalse(received.stream().anyMatch(e -> "phone".equals(e.optJSONObject("properties") == null ? null
                : e.optJSONObject("properties").optString("_reg_type"))));

        sdk.onLogout();
        sdk.track("after_logout", "{}");
        // After logout the account id is sent as an empty string, not left out.
        assertEquals("", awaitEvent("after_logout").getString("_account_id"));
        assertEquals("", SolarEngineManager.getInstance().getAccountID());
    }

    @Test
    public void adExperimentAttributionAndTimerEventsCarryTheirFields() throws Exception {
        start("{}");
        SolarEngineManager se = SolarEngineManager.getInstance();
        // As checked below, these arguments come out as _ad_network_ad_id slot1, _ecpm 1.5 and
        // _is_render_success true.
        se.track("admob", "max", 2, "app1", "slot1", 1.5, "USD", true, null);
        se.track("admob", "max", 2, "slot1", new JSONObject());
        se.track("net", "sub", "acc", "accName", "camp", "campName", "offer", "offerName", "cre", "creName", "local", null);
        se.track("group_a", 1);
        se.track("exp1", "group_b", 0);
        // The timer starts here, and the 20 ms sleep sets a lower bound on the _duration that
        // trackTimerEvent sends.
        TrackEvent timer = se.createTimerEvent("loading", null);
        Thread.sleep(20);
        se.trackTimerEvent(timer);

        JSONObject imp = awaitEvent("_appImp").getJSONObject("properties");
        assertEquals("slot1", imp.getString("_ad_network_ad_id"));
        assertEquals(1.5, imp.getDouble("_ecpm"), 0);
        assertTrue(imp.getBoolean("_is_render_success"));
        assertEquals("admob", awaitEvent("_appClick").getJSONObject("properties").getString("_ad_platform"));
        assertEquals("camp", awaitEvent("_appAttr").getJSONObject("properties").getString("_ad_campaign_id"));
        assertEquals(1, awaitEvent("_diversion_service").getJSONObject("properties").getInt("_group_state"));
        assertEquals("group_b", awaitEvent("_abtesting_shunt").getJSONObject("properties").getString("_experiment_group_id"));
        assertTrue(awaitEvent("loading").getJSONObject("properties").getLong("_duration") >= 20);
    }

    @Test
    public void userAndSuperPropertiesReachTheReceiver() throws Exception {
        start("{}");
        SolarEngineManager se = SolarEngineManager.getInstance();
        se.setSuperProperties(app, "vip", 2);
        se.setSuperProperties(app, "server", "s1");
        // Unsetting server after setting it means only vip should reach later events.
        se.unsetSuperProperty(app, "server");
        se.userInit(new JSONObject().put("nick", "ann"));
        se.userAdd(new JSONObject().put("coins", 5));
        // Names two keys, one never set; the userset event must still list both in
        // custom_properties.
        se.userUnset("nick", "age");
        se.userDelete(SEUserDeleteType.DELETE_BY_ACCOUNTID);
        // Tracked last, so its custom_properties show the super properties as they ended.
        se.track("shop_open", new JSONObject());

        assertEquals("ann", awaitUserSet("userInit").getJSONObject("custom_properties").getString("nick"));
        assertEquals(5, awaitUserSet("userAdd").getJSONObject("custom_properties").getInt("coins"));
        JSONObject unset = awaitUserSet("userUnset").getJSONObject("custom_properties");
        assertTrue(unset.has("nick") && unset.has("age"));
        awaitUserSet("userDeleteByAccountId");
        JSONObject open = awaitEvent("shop_open").getJSONObject("custom_properties");
        assertEquals(2, open.getInt("vip"));
        assertFalse(open.has("server"));
    }

    private JSONObject awaitUserSet(String type) throws InterruptedException {
        // User-property events are told apart by _type userset and by the kind in _userset_type.
        return await(e -> "userset".equals(e.optString("_type")) && type.equals(e.optString("_userset_type")));
    }

    @Test
    public void aReturnWithin30SecondsSendsNoAppEndWhile30SecondsAwaySendOne() throws Exception {
        start("{}");
        // A second activity on top of the one startAsTheApp built; only its lifecycle is driven.
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        page.pause().stop();
        // idleFor moves Robolectric's clock and runs the main-looper tasks due in that span, so 5
        // s pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Back 5 s later, as from WeChat or Alipay: a stopped activity comes back through restart.
        page.restart().resume();
        // That makes 35 s since the stop, past the 30 s mark, so an _appEnd still running from the
        // stop would be due by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Waiting for this later event gives any _appEnd time to arrive before the count.
        SolarEngineManager.getInstance().track("still_in_front", new JSONObject());
        awaitEvent("still_in_front");
        assertEquals(0, appEnds());

        page.pause().stop();
        // 31 s is just past 30, so time away this long must send its _appEnd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        awaitEvent("_appEnd");
        SolarEngineManager.getInstance().track("after_end", new JSONObject());
        awaitEvent("after_end");
        // after_end was awaited first, so a second _appEnd would have had time to arrive.
        assertEquals(1, appEnds());
    }

    @Test
    public void aRotationSendsNoAppEndAndADestroyAfterTheCountdownNoSecondOne() throws Exception {
        start("{}");
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        // recreate destroys and rebuilds the activity as a rotation does; 31 s later there must
        // still be no _appEnd.
        page.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        SolarEngineManager.getInstance().track("rotated", new JSONObject());
        awaitEvent("rotated");
        assertEquals(0, appEnds());

        page.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        awaitEvent("_appEnd");
        // Destroyed after the _appEnd was already sent, so the count below must stay 1.
        page.destroy();
        SolarEngineManager.getInstance().track("destroyed", new JSONObject());
        awaitEvent("destroyed");
        assertEquals(1, appEnds());
    }

    private long appEnds() {
        return received.stream().filter(e -> "_appEnd".equals(e.optString("_event_name"))).count();
    }

    @Test
    public void firstTimeFlagsTurnFalseAfterTheFirstEventOfAName() throws Exception {
        start("{}");
        SolarEngineManager.getInstance().trackAppLogin("qq", "success", null);
        awaitEvent("_appLogin");
        SolarEngineManager.getInstance().trackAppLogin("qq", "success", null);
        // The second login is found by its _is_first_time false; the first is checked at the end.
        await(e -> "_appLogin".equals(e.optString("_event_name")) && !e.optJSONObject("properties").optBoolean("_is_first_time"));

        JSONObject install = awaitEvent("_appInstall").getJSONObject("properties");
        assertTrue(install.getBoolean("_is_first_time"));
        assertTrue(install.getBoolean("_is_first_day"));
        // Exactly one _appLogin carries _is_first_time true.
        assertEquals(1, received.stream().filter(e -> "_appLogin".equals(e.optString("_event_name"))
                && e.optJSONObject("properties").optBoolean("_is_first_time")).count());
    }

    @Test
    public void propertyKeysStartingWithAnUnderscoreAndEmptySuperKeysAreDropped() throws Exception {
        start("{}");
        SolarEngineManager se = SolarEngineManager.getInstance();
        // An empty key must not appear in later events.
        se.setSuperProperties(app, "", "none");
        // _channel starts with an underscore and is dropped from custom_properties, while button
        // is kept.
        se.track("tap", new JSONObject().put("_channel", "mine").put("button", "ok"));

        JSONObject custom = awaitEvent("tap").getJSONObject("custom_properties");
        assertEquals("ok", custom.getString("button"));
        assertFalse(custom.has("_channel"));
        assertFalse(custom.has(""));
    }

    @Test
    public void idsLongerThan128CharactersAreRefused() throws Exception {
        start("{}");
        SolarEngineManager se = SolarEngineManager.getInstance();
        // 128 characters is the longest id accepted; 129 is refused.
        String longest = "a".repeat(128);
        se.login(longest);
        // Refused, so the earlier 128-character id stays.
        se.login(longest + "b");
        assertEquals(longest, se.getAccountID());
        se.setVisitorID("v1");
        // Refused as well, so v1 stays.
        se.setVisitorID(longest + "b");
        assertEquals("v1", se.getVisitorID());
    }

    @Test
    public void attributionFailsWithTheRetryCodeWhileTheReceiverKnowsNoInstall() throws Exception {
        knowsInstalls = false;
        // attRetryLimit 1 allows one retry, so there are two requests in all, both answered with
        // status 1.
        start("{\"attRetryLimit\":1,\"attDataInterval\":1,\"attRequestInterval\":1}");

        // The wrapper logs the fail code after its label, and it must be the exceed-retry code.
        assertEquals("onAttributionFail: " + Command.Attribution.EXCEED_RETRY_TIMES,
                awaitLog("DjSolarEngineSdk", "onAttributionFail: "));
        assertEquals(2, attributionRequests.get());
        // No attribution is kept after the failure.
        assertNull(SolarEngineManager.getInstance().getAttribution());
    }
}
