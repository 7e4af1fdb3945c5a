/*
 * Checks the SDK's automatic page-view and click events, using small test activities and a local
 * HttpServer that accepts every path. Each test calls start, which enables both kinds of event at
 * initialization and turns the master switch on. It then opens activities with open and clicks
 * their views. Lifecycle callbacks and click wrappers turn these into _appViewScreen and
 * _applicationClick events, which receive collects. await finds an event by predicate, while
 * assertNotSent proves absence by first waiting for a later event that must arrive. setUp clears
 * the last title and URL kept in AutoTrackInfoManager, since a page view refers to the page before
 * it.
 */
package com.reyun.solar.engine.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.SdkTestSupport;
import com.reyun.solar.engine.SolarEngineManager;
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

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Page views and clicks of activities, collected by the SDK's lifecycle callbacks and click
 * wrappers and sent to a receiver on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest {

    /**
     * Holds one button and one check box with fixed ids; the counters show the app's own listeners
     * still run once while the SDK watches the clicks.
     */
    public static class ShopActivity extends Activity implements SolarEngineScreenAutoTrack {
        Button button;
        CheckBox box;
        int clicks;
        int toggles;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The simple class name becomes the title, sent as _page_title and later as
            // _referrer_title.
            setTitle(getClass().getSimpleName());
            button = new Button(this);
            button.setId(android.R.id.button1);
            button.setText("Buy");
            button.setOnClickListener(v -> clicks++);
            // Built on a themed wrapper around the activity, as a compat inflater does.
            box = new CheckBox(new ContextThemeWrapper(this, android.R.style.Theme_Material));
            box.setId(android.R.id.checkbox);
            box.setText("Remember");
            box.setOnCheckedChangeListener((v, checked) -> toggles++);
            LinearLayout root = new LinearLayout(this);
            root.addView(button);
            root.addView(box);
            setContentView(root);
        }

        @Override
        public String getScreenUrl() {
            return "app://" + getTitle();
        }

        @Override
        public JSONObject getScreenAutoTrackProperties() {
            // No extra page properties.
            return null;
        }
    }

    /**
     * Same layout under another class, so two page views can be told apart by _page_name.
     */
    public static class CartActivity extends ShopActivity {
    }

    /**
     * Skipped by both page views and clicks through this annotation alone, without any call to the
     * manager.
     */
    @SolarEngineIgnoreTrackAppViewScreenAndAppClick
    public static class SecretActivity extends ShopActivity {
    }

    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context at the root catches every path, so requests other than event batches also get
        // a 200 answer.
        server.createContext("/", this::receive);
        server.start();
        SdkTestSupport.resetSdk();
        // Cleared so no title or URL left from an earlier test becomes a referrer.
        AutoTrackInfoManager.getInstance().setLastTitle(null);
        AutoTrackInfoManager.getInstance().setLastUrl(null);

        String domain = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JSONObject settings = new JSONObject().put("receiverDomain", domain).put("receiverSDKLogDomain", domain);
        // Stored before start, so the SDK reads the local domains when it initializes.
        RuntimeEnvironment.getApplication().getSharedPreferences("solar_engine_sp", 0).edit()
                .putString("setting_data", settings.toString()).commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void start() {
        // Both page views and clicks are enabled in the config; the master switch is turned on
        // separately below.
        SolarEngineConfig config = new SolarEngineConfig.Builder().enableAutoTrackEvent(Arrays.asList(
                AutoTrackEventType.AutoTrackAppViewScreen, AutoTrackEventType.AutotrackAppClick)).build();
        SolarEngineManager.getInstance().initialize(RuntimeEnvironment.getApplication(), "test_key", "test_id", config);
        SolarEngineManager.getInstance().enableAutoTrack();
    }

    private void receive(HttpExchange exchange) throws IOException {
        // Only event batches are parsed; other requests are answered without being read.
        if (exchange.getRequestURI().getPath().equals("/datareceiver/receive/v1/api")) {
            try {
                JSONArray batch = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < batch.length(); i++) {
                    received.add(batch.getJSONObject(i));
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        SdkTestSupport.answer(exchange, 200, "{\"status\":0}");
    }

    private static Predicate<JSONObject> pageView(Class<?> activity) {
        // _page_name holds the canonical name, for example
        // com.reyun.solar.engine.autotrack.AutoTrackTest.CartActivity for the nested class.
        return e -> "_appViewScreen".equals(e.optString("_event_name"))
                && activity.getCanonicalName().equals(e.optJSONObject("properties").optString("_page_name"));
    }

    private static Predicate<JSONObject> click(String elementId) {
        // _element_id holds the view's id name, such as button1 for android.R.id.button1, unless
        // setViewId replaced it.
        return e -> "_applicationClick".equals(e.optString("_event_name"))
                && elementId.equals(e.optJSONObject("properties").optString("_element_id"));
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

    /** Waits for a later event the SDK does send, then checks the unwanted one never came. */
    private void assertNotSent(Predicate<JSONObject> which, Predicate<JSONObject> marker) throws InterruptedException {
        await(marker);
        // Extra time for an unwanted event, sent with or just after the marker, to show up.
        Thread.sleep(300);
        assertFalse(received.stream().anyMatch(which));
    }

    private static <T extends ShopActivity> T open(Class<T> activity) {
        // setup runs create, start, resume and the steps between them, so each open yields a page
        // view when page views are on.
        return Robolectric.buildActivity(activity).setup().get();
    }

    @Test
    public void pageViewsAndClicksAreSent() throws Exception {
        start();
        open(ShopActivity.class);
        CartActivity cart = open(CartActivity.class);
        // The shop page was opened first, so the cart's page view refers to it.
        JSONObject page = await(pageView(CartActivity.class)).getJSONObject("properties");
        assertEquals("CartActivity", page.getString("_page_title"));
        assertEquals("ShopActivity", page.getString("_referrer_title"));
        assertEquals("app://ShopActivity", page.getString("_referrer_name"));

        cart.button.performClick();
        cart.box.performClick();
        // The app's listeners ran exactly once per click.
        assertEquals(1, cart.clicks);
        assertEquals(1, cart.toggles);
        JSONObject button = await(click("button1")).getJSONObject("properties");
        assertEquals("Buy", button.getString("_element_content"));
        assertEquals("Button", button.getString("_element_type"));
        JSONObject box = await(click("checkbox")).getJSONObject("properties");
        assertEquals("Remember", box.getString("_element_content"));
        assertEquals("CheckBox", box.getString("_element_type"));

        // A custom id replaces the resource id name in later clicks, and the view properties go
        // into custom_properties.
        SolarEngineManager.getInstance().setViewId(cart.box, "remember_box");
        SolarEngineManager.getInstance().setViewProperties(cart.box, new JSONObject().put("plan", "gold"));
        cart.box.performClick();
        JSONObject tagged = await(click("remember_box"));
        // A view with a custom id is sent without _element_type.
        assertFalse(tagged.getJSONObject("properties").has("_element_type"));
        assertEquals("gold", tagged.getJSONObject("custom_properties").getString("plan"));
    }

    @Test
    public void masterSwitchOffSendsNeitherPageViewsNorClicks() throws Exception {
        start();
        // The master switch is off while the shop page opens and its button is clicked, then back
        // on before the cart page opens.
        SolarEngineManager.getInstance().disableAutoTrack();
        open(ShopActivity.class).button.performClick();
        SolarEngineManager.getInstance().enableAutoTrack();
        open(CartActivity.class);
        // The cart's page view is the marker; nothing from the shop page may arrive.
        assertNotSent(pageView(ShopActivity.class).or(click("button1")), pageView(CartActivity.class));
    }

    @Test
    public void eachTypeSwitchTurnsOffOnlyItsOwnEvents() throws Exception {
        start();
        // Only page views are off, so the button click must still be sent, and it serves as the
        // marker.
        SolarEngineManager.getInstance().disableAutoTrackApViewScreen();
        ShopActivity shop = open(ShopActivity.class);
        shop.button.performClick();
        assertNotSent(pageView(ShopActivity.class), click("button1"));

        SolarEngineManager.getInstance().enableAutoTrackApViewScreen();
        // Now the reverse: page views on, clicks off.
        SolarEngineManager.getInstance().disableAutoTrackAppClick();
        CartActivity cart = open(CartActivity.class);
        cart.box.performClick();
        // The app's own listener still ran even though no click event is sent.
        assertEquals(1, cart.toggles);
        assertNotSent(click("checkbox"), pageView(CartActivity.class));
    }

    @Test
    public void ignoredActivitiesSendNothingUntilRestored() throws Exception {
        start();
        // Ignored by a call here; SecretActivity is ignored by its annotation instead.
        SolarEngineManager.getInstance().ignoreAutoTrackActivity(ShopActivity.class);
        open(ShopActivity.class).button.performClick();
        open(SecretActivity.class).box.performClick();
        // Restored, so the next opening of the shop page must send a page view.
        SolarEngineManager.getInstance().restoreAutoTrackActivity(ShopActivity.class);
        open(ShopActivity.class);
        assertNotSent(pageView(SecretActivity.class).or(click("button1")).or(click("checkbox")),
                pageView(ShopActivity.class));
        // The earlier ignored resume left no title behind to refer to.
        assertFalse(await(pageView(ShopActivity.class)).getJSONObject("properties").has("_referrer_title"));
    }

    @Test
    public void ignoredViewTypeSendsNoClicksButOtherViewsDo() throws Exception {
        start();
        // CheckBox is a subclass of CompoundButton, so the box's clicks are ignored while Button's
        // are not.
        SolarEngineManager.getInstance().ignoreViewType(CompoundButton.class);
        ShopActivity shop = open(ShopActivity.class);
        shop.box.performClick();
        shop.button.performClick();
        // The button click is the marker for the checkbox click that must not come.
        assertNotSent(click("checkbox"), click("button1"));
        SolarEngineManager.getInstance().restoreViewType(CompoundButton.class);
        shop.box.performClick();
        // After the restore, the same box sends its click again.
        await(click("checkbox"));
    }
}
