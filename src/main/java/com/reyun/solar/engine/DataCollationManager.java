/*
 * Data collation, the last step of Global.initialize: it applies the stored settings and asks for
 * fresh ones, stores the device fields that the events read from preferences, makes the distinct
 * id, tracks the install once and reads the advertising id off the main thread. Once the install
 * event has been uploaded, checkAndGetAttribution asks the receiver for the install's attribution.
 */
package com.reyun.solar.engine;

import android.content.Context;

import com.reyun.solar.engine.infos.SettingInfo;
import com.reyun.solar.engine.net.SeCallBack;
import com.reyun.solar.engine.net.SeHttpClient;
import com.reyun.solar.engine.net.SeRequest;
import com.reyun.solar.engine.net.SeResponse;
import com.reyun.solar.engine.net.api.GetSettingService;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.tracker.TrackEventType;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.GooglePlayServicesClient;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.NetworkUtils;
import com.reyun.solar.engine.utils.store.OsUtil;
import com.reyun.solar.engine.utils.store.SPUtils;
import com.reyun.solar.engine.utils.store.SettingUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class DataCollationManager {

    private static final String TAG = "SELog.DataCollationManager";

    private static final long GAID_TIMEOUT_DEFAULT = 10 * 1000L;

    // Attribution defaults in seconds, used while the settings give no positive value.
    private static final int ATT_DATA_INTERVAL_DEFAULT = 10;
    private static final int ATT_RETRY_LIMIT_DEFAULT = 2;
    private static final int ATT_VALIDITY_DEFAULT = 7 * 24 * 60 * 60;
    private static final int ATT_REQUEST_INTERVAL_DEFAULT = 5;

    /**
     * Runs the attribution retries; its thread is a daemon so it never keeps the process alive.
     */
    private final ScheduledExecutorService attributionExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SE_ATTRIBUTION");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final class ClassHolder {
        private static final DataCollationManager INSTANCE = new DataCollationManager();
    }

    public static DataCollationManager getInstance() {
        return ClassHolder.INSTANCE;
    }

    private DataCollationManager() {
    }

    public void init() {
        SettingUtil.setSettingInfo();
        new GetSettingService().requestSetting();
        saveDeviceInfo();
        if (Objects.isEmpty(SPUtils.getString("distinct_id"))) {
            OsUtil.createDistinctId();
        }
        // install_insert turns true once the install event is stored, so later starts skip it.
        if (!SPUtils.getBoolean("install_insert")) {
            SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL,
                    "", null, null, null));
        }
        fetchAdvertisingId();
    }

    /**
     * The device fields every event reads from preferences. The first day lasts from the first
     * start to the end of that calendar day.
     */
    private void saveDeviceInfo() {
        Context context = Global.getInstance().getContext();
        SPUtils.putString("android_id", OsUtil.getAndroidID(context));
        SPUtils.putString("imei", OsUtil.getIMEI(context, 0));
        SPUtils.putString("imei2", OsUtil.getIMEI(context, 1));
        SPUtils.putString("ua", OsUtil.getUserAgent());
        SPUtils.putString("manufacturer", OsUtil.getManufacturer());
        SPUtils.putString("os_version", OsUtil.getOSVersion());
        SPUtils.putString("device_modle", OsUtil.getDeviceModel());

        long now = System.currentTimeMillis();
        long firstDayStart = SPUtils.getLong("frist_day_start_time");
        if (firstDayStart <= 0) {
            firstDayStart = now;
            SPUtils.putLong("frist_day_start_time", now);
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SPUtils.putBoolean("is_frist_day", day.format(now).equals(day.format(firstDayStart)));
    }

    /**
     * Google Play's advertising id can only be read off the main thread; it becomes the events'
     * _gaid.
     */
    private void fetchAdvertisingId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int timeout = Global.getInstance().getSettingInfo().gaidTimeout;
                try {
                    GooglePlayServicesClient.GooglePlayServicesInfo info = GooglePlayServicesClient.getGooglePlayServicesInfo(
                            Global.getInstance().getContext(), timeout > 0 ? timeout * 1000L : GAID_TIMEOUT_DEFAULT);
                    Global.getInstance().getUserInfo().setGaid(info.getGpsAdid());
                    SPUtils.putBoolean("is_save_adid", true);
                } catch (Exception e) {
                    Global.getInstance().getLogger().logWarn(TAG, "no advertising id: " + e);
                }
            }
        }, "SE_GAID").start();
    }

    /**
     * Asks the receiver for the install's attribution. An answer with status 0 and a data object is
     * kept under "attribution_cache" and handed to the config's listener; other answers and failed
     * requests are retried after attDataInterval until attRetryLimit is passed. The listener gets
     * a Command.Attribution code when there is no network, the retries are used up, the request
     * comes sooner than attRequestInterval after the last one, or attValidity has passed since the
     * first request.
     */
    public void checkAndGetAttribution() {
        SettingInfo setting = Global.getInstance().getSettingInfo();
        long now = System.currentTimeMillis();
        long firstRequest = SPUtils.getLong("first_request_attr_time");
        if (firstRequest > 0 && now - firstRequest > millis(setting.attValidity, ATT_VALIDITY_DEFAULT)) {
            attributionFailed(Command.Attribution.EXCEED_ATTR_DEADLINE);
            return;
        }
        // attribution_record_daytime holds the time of the last request.
        if (now - SPUtils.getLong("attribution_record_daytime") < millis(setting.attRequestInterval, ATT_REQUEST_INTERVAL_DEFAULT)) {
            attributionFailed(Command.Attribution.ATTR_FREQUENT_REQUEST);
            return;
        }
        if (!NetworkUtils.isCanConnectionNetWork(Global.getInstance().getContext())) {
            attributionFailed(Command.Attribution.NETWORK_ERROR);
            return;
        }
        SPUtils.putLong("attribution_record_daytime", now);

        SeRequest request = SeRequest.create()
                .url(Global.getInstance().getDomainNameManagement().getBaseDomainName() + Command.Request.SYS_GET_ATT)
                .timeout((int) millis(setting.attTimeout, Command.Request.SE_REQUEST_TIMEOUT / 1000))
                .post(composeAttributionBody().toString());
        SeHttpClient.getInstance().enqueue(request, new SeCallBack() {
            @Override
            public void onSuccess(SeRequest request, SeResponse response) {
                JSONObject data = null;
                try {
                    JSONObject root = new JSONObject(response.body().string());
                    if (root.optInt("status", -1) == 0) {
                        data = root.optJSONObject("data");
                    } else {
                        Global.getInstance().getLogger().logWarn(TAG, "attribution: " + root.optString("msg"));
                    }
                } catch (Exception e) {
                    Global.getInstance().getLogger().logError(e);
                }
                if (Objects.isNull(data)) {
                    retryAttribution();
                    return;
                }
                SPUtils.putString("attribution_cache", data.toString());
                OnAttributionListener listener = Global.getInstance().getConfig().getAttributionListener();
                if (Objects.isNotNull(listener)) {
                    listener.onAttributionSuccess(data);
                }
            }

            @Override
            public void onFailed(SeRequest request, SeResponse response) {
                Global.getInstance().getLogger().logError(TAG, SeResponse.getMessage(response));
                retryAttribution();
            }
        });
    }

    private void retryAttribution() {
        SettingInfo setting = Global.getInstance().getSettingInfo();
        int retryTimes = SPUtils.getInt("attribution_retry_times", 0) + 1;
        SPUtils.putInt("attribution_retry_times", retryTimes);
        if (retryTimes > (setting.attRetryLimit > 0 ? setting.attRetryLimit : ATT_RETRY_LIMIT_DEFAULT)) {
            attributionFailed(Command.Attribution.EXCEED_RETRY_TIMES);
            return;
        }
        attributionExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                checkAndGetAttribution();
            }
        }, millis(setting.attDataInterval, ATT_DATA_INTERVAL_DEFAULT), TimeUnit.MILLISECONDS);
    }

    private void attributionFailed(int code) {
        Global.getInstance().getLogger().logWarn(TAG, "attribution failed: " + code);
        OnAttributionListener listener = Global.getInstance().getConfig().getAttributionListener();
        if (Objects.isNotNull(listener)) {
            listener.onAttributionFail(code);
        }
    }

    /**
     * The device's keys as the events carry them.
     */
    private JSONObject composeAttributionBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("_appkey", Global.getInstance().getAppKey());
            body.put("_distinct_id", ((String) OsUtil.getDistinctIdAndType().get("distinctId")).trim());
            body.put("_uuid", Global.getInstance().getDeviceInfo().getUUID());
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }
        return body;
    }

    private static long millis(int seconds, int defaultSeconds) {
        return (seconds > 0 ? seconds : defaultSeconds) * 1000L;
    }
}
