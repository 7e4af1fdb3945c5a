package com.reyun.solar.engine;

import android.app.Activity;

import com.fenvitra.bcm.IDjSdkBase;
import com.fenvitra.platform.SolarEngine.DjSolarEngineSdk;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * What the analytics tests share: a fresh SDK for each test, the app's start of it, and a local
 * receiver's answer.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * The SDK's singletons outlive a test in the shared sandbox, as they would not outlive the
     * process.
     */
    public static void resetSdk() {
        ReflectionHelpers.setField(SolarEngineManager.getInstance(), "initialized", new AtomicBoolean(false));
        SolarEngineManager.getInstance().isInit = false;
        for (String field : new String[]{"sharedPreferences", "userInfo", "settingInfo", "propertyManager"}) {
            ReflectionHelpers.setField(Global.getInstance(), field, null);
        }
    }

    /**
     * Stores the settings where the SDK keeps what its settings service sends, then starts the
     * SDK as the app does (DjSolarEngineSdk).
     */
    public static void startAsTheApp(JSONObject settings) {
        RuntimeEnvironment.getApplication().getSharedPreferences("solar_engine_sp", 0).edit()
                .putString("setting_data", settings.toString()).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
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

    public static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
