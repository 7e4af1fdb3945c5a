package com.reyun.solar.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.fenvitra.platform.SolarEngine.DjSolarEngineSdk;
import com.reyun.solar.engine.db.EventInfo;
import com.reyun.solar.engine.db.SeDbManager;
import com.reyun.solar.engine.utils.store.SPUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Delivery of tracked events: stored, sent to a receiver on 127.0.0.1, retried, kept while it
 * fails, and the SDK's record log sent to its own receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportServiceTest {

    private Application app;
    private HttpServer server;
    /**
     * Read by the event handler on the server's thread, so a test sets it before start and every
     * batch is answered with this code.
     */
    private volatile int status = 200;
    /**
     * Body of each event answer; a test swaps in text that is not JSON to see the batch kept.
     */
    private volatile String body = "{\"status\":0}";
    /**
     * Body of each record-log answer, set the same way.
     */
    private volatile String logBody = "{\"status\":0}";
    /**
     * One entry per request to the event path, each the whole posted array; copy-on-write lists
     * let the test thread iterate while server threads add.
     */
    private final List<JSONArray> batches = new CopyOnWriteArrayList<>();
    private final List<JSONObject> recordLogs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // Clears the SDK's singletons so each test starts it anew.
        SdkTestSupport.resetSdk();
        // Cleared so logged sees only this test's messages.
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws InterruptedException {
        // An attribution request left open would be retried into the next test.
        await(() -> !SPUtils.getBoolean("install_send") || !SPUtils.getString("attribution_cache").isEmpty());
        // stop(0) closes the server at once rather than waiting for open exchanges.
        server.stop(0);
    }

    private int serve(int port) throws IOException {
        // Port 0 lets the system pick a free port; the port actually bound is returned at the end
        // so start can use it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/datareceiver/receive/v1/api", exchange -> {
            // Recorded before answering, so the batch counts even when the answer is a failure
            // code.
            batches.add(batch(exchange));
            SdkTestSupport.answer(exchange, status, body);
        });
        // Record logs arrive as an array of their own, and each entry is kept separately so a test
        // can check every name.
        server.createContext("/sdklog/datareceiver/receive/v1/api", exchange -> {
            JSONArray batch = batch(exchange);
            for (int i = 0; i < batch.length(); i++) {
                recordLogs.add(batch.optJSONObject(i));
            }
            SdkTestSupport.answer(exchange, 200, logBody);
        });
        // Answered so that no attribution retry outlives the test.
        server.createContext("/receiver/api/sdk/attr", exchange -> SdkTestSupport.answer(exchange, 200, "{\"status\":0,\"data\":{}}"));
        server.start();
        return server.getAddress().getPort();
    }

    private static JSONArray batch(HttpExchange exchange) throws IOException {
        try {
            return new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped because an HttpHandler may only throw IOException.
            throw new IOException(e);
        }
    }

    /**
     * Starts the SDK as the app does, with the stored settings pointing at 127.0.0.1:port and one
     * retry per batch.
     */
    private void start(int port) throws Exception {
        String domain = "http://127.0.0.1:" + port + "/";
        JSONObject settings = new JSONObject().put("receiverDomain", domain)
                .put("receiverSDKLogDomain", domain + "sdklog/").put("receivertRetryTimes", 1);
        SdkTestSupport.startAsTheApp(settings);
    }

    /**
     * Collects every event whose _event_name matches, across all batches in arrival order; an
     * event that is sent again after a failure appears once per send.
     */
    private List<JSONObject> sent(String name) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONArray batch : batches) {
            for (int i = 0; i < batch.length(); i++) {
                if (name.equals(batch.optJSONObject(i).optString("_event_name"))) {
                    events.add(batch.optJSONObject(i));
                }
            }
        }
        return events;
    }

    /**
     * Keeps rows whose JSON text holds the exact name pair, so level_up does not match a row for
     * level_up2, because the closing quote is part of the pattern.
     */
    private static List<EventInfo> stored(String name) {
        List<EventInfo> rows = new ArrayList<>();
        for (EventInfo info : SeDbManager.getInstance().findAllEvent()) {
            if (info.eventData.contains("\"_event_name\":\"" + name + "\"")) {
                rows.add(info);
            }
        }
        return rows;
    }

    private static boolean storedAsFailed(String name) {
        List<EventInfo> rows = stored(name);
        // True only when exactly one row holds the name and its state is 3, the state the failure
        // tests wait for once the retries are used up.
        return rows.size() == 1 && rows.get(0).state == 3;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about ten seconds, stopping early once the condition
        // holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked once more so a condition that never held fails the test here rather than
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SELog.Api")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void trackedEventIsSentSignedAndLeavesTheStore() throws Exception {
        start(serve(0));
        DjSolarEngineSdk.getInstance().track("level_up", "{\"level\":3}");

        await(() -> sent("level_up").size() == 1);
        JSONObject event = sent("level_up").get(0);
        assertEquals(3, event.getJSONObject("custom_properties").getInt("level"));
        // Only a non-empty _si property is demanded; its value is not checked.
        assertFalse(event.getJSONObject("properties").getString("_si").isEmpty());
        // The row goes away after the successful answer, so its removal is awaited rather than
        // asserted at once.
        await(() -> stored("level_up").isEmpty());
    }

    @Test
    public void failedBatchIsSentAgainOnlyUpToTheRetryLimit() throws Exception {
        status = 500;
        start(serve(0));
        DjSolarEngineSdk.getInstance().track("level_up", "{}");

        await(() -> storedAsFailed("level_up"));
        // Half a second of slack after the row is marked, so a third send, had one come, would be
        // counted below.
        Thread.sleep(500);
        assertEquals(2, sent("level_up").size());
        assertTrue(logged("report event failed,http code is 500"));
    }

    @Test
    public void batchAnsweredWithAnUnreadableBodyIsKeptAsFailed() throws Exception {
        body = "<html>busy</html>";
        start(serve(0));
        DjSolarEngineSdk.getInstance().track("level_up", "{}");

        // A 200 answer whose body is not JSON ends like a failure code: the batch is sent twice,
        // then kept.
        await(() -> storedAsFailed("level_up"));
        assertEquals(2, sent("level_up").size());
    }

    @Test
    public void eventsKeptWhileTheReceiverIsDownAreSentOnceItIsBack() throws Exception {
        int port;
        // Opens and closes a socket on a free port, leaving that port with no listener, so the
        // first sends find nothing to connect to.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start(port);
        DjSolarEngineSdk.getInstance().track("offline", "{}");
        await(() -> storedAsFailed("offline"));
        assertTrue(logged("Error,IO exception"));

        // The receiver now binds the same port the SDK was told about.
        serve(port);
        // The new event leads to a send, and the kept offline event must be delivered too, as the
        // wait below demands.
        DjSolarEngineSdk.getInstance().track("online", "{}");
        await(() -> sent("offline").size() == 1 && sent("online").size() == 1);
        await(() -> stored("offline").isEmpty() && stored("online").isEmpty());
    }

    @Test
    public void recordLogGoesToItsOwnReceiver() throws Exception {
        start(serve(0));

        // Install is awaited as well, so the event path has had traffic before it is checked for
        // record logs.
        await(() -> !recordLogs.isEmpty() && !sent("_appInstall").isEmpty());
        for (JSONObject log : recordLogs) {
            assertEquals("sesdk_record_log", log.getString("_event_name"));
        }
        assertTrue(sent("sesdk_record_log").isEmpty());
    }

    @Test
    public void recordLogReceiverAnsweringAnUnreadableBodyGetsNoEndlessResends() throws Exception {
        logBody = "<html>busy</html>";
        start(serve(0));

        await(() -> recordLogs.size() >= 2 && !sent("_appInstall").isEmpty());
        int received;
        // Samples the count each second until it stops growing; a count reaching 1000 also ends
        // the loop, so endless resends fail the assert instead of hanging.
        do {
            received = recordLogs.size();
            Thread.sleep(1000);
        } while (received != recordLogs.size() && received < 1000);
        assertTrue(received < 1000);
    }

    @Test
    public void overTenThousandStoredEventsDropsTheOldestHundredAndReportsIt() throws Exception {
        start(serve(0));
        await(() -> !sent("_appInstall").isEmpty());
        // Rows left "sending" (state 1) are counted but never picked up for sending.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("solar_engine.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // One transaction, so the 10001 inserts commit once rather than each on its own.
        db.beginTransaction();
        SQLiteStatement insert = db.compileStatement("insert into se_track_event(eventData,eventId,ts,state,tms,"
                + "trackEventName,importanceLevel) values ('{}',?,?,1,0,'old',101)");
        // 10001 rows, one over ten thousand, with ts running from 1 to 10001 so the oldest are
        // easy to pick out.
        for (int i = 1; i <= 10001; i++) {
            insert.bindString(1, "old-" + i);
            insert.bindLong(2, i);
            insert.executeInsert();
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        DjSolarEngineSdk.getInstance().track("level_up", "{}");
        await(() -> sent("_delete").size() == 1);
        // The hundred oldest are dropped, leaving 10001 − 100 = 9901 old rows.
        assertEquals(100, sent("_delete").get(0).getJSONObject("custom_properties").getInt("delete_count"));
        try (Cursor cursor = db.rawQuery("select count(*), min(ts) from se_track_event where trackEventName = 'old'", null)) {
            cursor.moveToFirst();
            assertEquals(9901, cursor.getInt(0));
            // Rows with ts 1 to 100 are gone, so the smallest ts left is 101.
            assertEquals(101, cursor.getLong(1));
        }
        db.close();
    }
}
