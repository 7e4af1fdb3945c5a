package com.fenvitra.bcm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, in the page's place: it launches the app from its manifest,
 * then reads bridge calls from the file named by -Dcalls (one JSON array a line: the method's
 * name, then its arguments), calls each on the bridge that DjMainActivity registered, and prints
 * each return value and each callback handed to the page. -Dsettings stores a settings JSON where
 * the analytics SDK keeps what its settings service sends. An argument "$N" (or "$N/more") is what
 * the N-th call returned (with the text after it); -Dlog=true prints the app's log. Run: mvn -q test -Dtest=AppHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private WebView webView;
    private String lastScript;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        String settings = System.getProperty("settings");
        if (settings != null) {
            app.getSharedPreferences("solar_engine_sp", Context.MODE_PRIVATE).edit().putString("setting_data", settings).commit();
        }
        // As on a device: an install time, and a decoder that knows the files that the page plays.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the normal permissions of the manifest, granted at install,
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // and an Android id, which a device also answers to a Settings.System read
        String androidId = Long.toHexString(new java.util.Random().nextLong());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);

        DjMainActivity activity = Robolectric.buildActivity(DjMainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("DjAppJsBridge");
        settle();
        List<Object> results = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JSONArray call = new JSONArray(line);
            Object[] args = new Object[call.length() - 1];
            Method method = find(bridge, call.getString(0), args.length);
            for (int i = 0; i < args.length; i++) {
                args[i] = convert(call.get(i + 1), method.getParameterTypes()[i], results);
            }
            Object result = method.invoke(bridge, args);
            results.add(result);
            System.out.println(line + " -> " + (method.getReturnType() == void.class ? "(void)" : result));
            settle();
        }
    }

    private static Method find(Object bridge, String name, int argc) {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argc) {
                return m;
            }
        }
        throw new IllegalArgumentException("no bridge method " + name + " with " + argc + " arguments");
    }

    // "$N" stands for what the N-th call returned, as the page would keep a player's id; a text
    // after it is appended, as in "$3/djAppData".
    private static Object convert(Object value, Class<?> type, List<Object> results) {
        if (value == JSONObject.NULL) {
            return null;
        }
        java.util.regex.Matcher ref = java.util.regex.Pattern.compile("\\$(\\d+)(.*)").matcher(value.toString());
        if (value instanceof String && ref.matches()) {
            Object earlier = results.get(Integer.parseInt(ref.group(1)) - 1);
            return ref.group(2).isEmpty() ? earlier : earlier + ref.group(2);
        }
        if (type == int.class) {
            return ((Number) value).intValue();
        }
        if (type == boolean.class) {
            return value;
        }
        return value.toString();
    }

    // Runs the main looper's tasks as time passes, until nothing has run for a while, printing
    // each script that the activity hands to the page.
    private void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quiet = Long.getLong("settle", 1000);
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() - last < quiet) {
            while (!main.isIdle()) {
                main.runOneTask();
                report();
                last = System.currentTimeMillis();
            }
            report();
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
    }

    private void report() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && script != lastScript) {
            lastScript = script;
            System.out.println("  callback: " + script);
        }
    }
}
