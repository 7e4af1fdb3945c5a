/*
 * Fetches remote configuration by POSTing the app key to a rule-config endpoint, saves the
 * response's "data" object to shared preferences and then calls SettingUtil.setSettingInfo().
 * requestSetting builds and enqueues the request. The callback either stores the result or, in
 * onFailed, re-calls requestSetting until the retry limit is passed. The first outcome that ends
 * an attempt starts a Timer that calls requestSetting periodically. count and isFirst are shared
 * by the callbacks, the immediate retries and the timer thread. Because isFirst is set to false
 * right after the first startPolling call, polling is started at most once per instance.
 */
package com.reyun.solar.engine.net.api;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.net.SeCallBack;
import com.reyun.solar.engine.net.SeHttpClient;
import com.reyun.solar.engine.net.SeRequest;
import com.reyun.solar.engine.net.SeResponse;
import com.reyun.solar.engine.net.SeResponseBody;
import com.reyun.solar.engine.region.lib.SolarEngineRegionPluginManager;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.NetworkUtils;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.SPUtils;
import com.reyun.solar.engine.utils.store.SettingUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远端服务器自定义配置-直接网络请求
 */
public class GetSettingService extends BaseApi {
    public static final String TAG = "SELog.GetSettingService";
    /**
     * Upper bound for the polling delay when the server-supplied maximum is zero or negative.
     */
    private static final long TWENTY_FOUR_HOUR_MILLISECOND = 24 * 60 * 60 * 1000L;
    /**
     * 默认最小半小时，最大24为小时
     */
    private static final long HALF_HOUR_MILLISECOND = 30 * 60 * 1000L;
    /**
     * Number of failed requests; onFailed sets it back to zero only once it passes the retry
     * limit.
     */
    private int count = 0;
    /**
     * True until the first finished attempt has started polling; every startPolling call is
     * guarded by it and flips it to false.
     */
    private boolean isFirst = true;

    /**
     * Entry point for the first fetch, for each immediate retry from onFailed and for each tick of
     * the polling timer.
     */
    public void requestSetting() {
        JSONObject paramsJson = composeBody();
        Global.getInstance().getLogger().logError(TAG, "body:" + paramsJson.toString());

        int mPackageType = SolarEngineRegionPluginManager.getPackageType();
        // A package type of 1 selects the first host and any other value selects the second; the
        // shared path is appended on the next line.
        String mUrl = mPackageType == 1 ? "https://rule.analytics.example/" : "https://vg-rule.analytics.example/";
        mUrl += "rule/config/global/info";
        // 获取服务器自定义参数
        int timeout = Global.getInstance().getSettingInfo().settingTimeout;
        // settingTimeout is in seconds and is multiplied by 1000 (5 gives 5000 ms); zero or a
        // negative value uses the default request timeout. Newlines are stripped from the JSON
        // body before posting.
        SeRequest request = SeRequest.create()
                .url(mUrl)
                .timeout(timeout > 0 ? timeout * 1000 : Command.Request.SE_REQUEST_TIMEOUT)
                .post(paramsJson.toString().replaceAll("\n", ""));

        if (Objects.isNull(request)) {
            RecordEventUtil.composeRecordLogEvent(3, "get setting request is null", null, TAG, "requestSetting()", 0);
            Global.getInstance().getLogger().logError(TAG, "get setting request is null");
            return;
        }

        SeHttpClient.getInstance().enqueue(request, new SeCallBack() {
            @Override
            public void onSuccess(SeRequest request, SeResponse response) {
                // Each early return in onSuccess still starts polling on the first outcome, so
                // periodic refresh begins even when the server's answer is unusable.
                if (Objects.isNull(response)) {
                    RecordEventUtil.composeRecordLogEvent(3, "http response is null", null, TAG, "requestSetting()", 0);
                    Global.getInstance().getLogger().logError(TAG, "http response is null");
                    if (isFirst) {
                        startPolling();
                        isFirst = !isFirst;
                    }
                    return;
                }

                try {
                    SeResponseBody seResponseBody = response.body();
                    if (Objects.isNull(seResponseBody)) {
                        RecordEventUtil.composeRecordLogEvent(3, "response body is null", null, TAG, "requestSetting()", 0);
                        if (isFirst) {
                            startPolling();
                            isFirst = !isFirst;
                        }
                        return;
                    }

                    String result = seResponseBody.string();
                    if (Objects.isEmpty(result)) {
                        RecordEventUtil.composeRecordLogEvent(3, "body result is empty", null, TAG, "requestSetting()", 0);
                        if (isFirst) {
                            startPolling();
                            isFirst = !isFirst;
                        }
                        return;
                    }
                    Global.getInstance().getLogger().logDebug(TAG, "get setting response------:" + result);
                    try {
                        JSONObject rootObj = new JSONObject(result);
                        // Only the "data" object is kept; if it is missing or not a JSON object,
                        // nothing is stored.
                        JSONObject dataObj = rootObj.optJSONObject("data");
                        if (Objects.isNull(dataObj)) {
                            RecordEventUtil.composeRecordLogEvent(3, "data object is null", null, TAG, "requestSetting()", 0);
                            if (isFirst) {
                                startPolling();
                                isFirst = !isFirst;
                            }
                            return;
                        }
                        // The data is written to preferences before setSettingInfo() is called, so
                        // that call runs with the new value already saved.
                        SPUtils.putString("setting_data", dataObj.toString());
                        SettingUtil.setSettingInfo();

                        if (isFirst) {
                            startPolling();
                            isFirst = !isFirst;
                        }
                    } catch (JSONException e) {
                        RecordEventUtil.composeRecordLogEvent(1, e.toString(), null, TAG, "requestSetting()", 0);
                        Global.getInstance().getLogger().logError(e);
                        if (isFirst) {
                            startPolling();
                            isFirst = !isFirst;
                        }
                    }
                } catch (Exception e) {
                    Global.getInstance().getLogger().logError(e);
                    RecordEventUtil.composeRecordLogEvent(5, e.toString(), null, TAG, "requestSetting()", 0);
                    if (isFirst) {
                        startPolling();
                        isFirst = !isFirst;
                    }
                }
            }

            @Override
            public void onFailed(SeRequest request, SeResponse response) {
                // Each failed request increments the counter shared across retries.
                GetSettingService.this.count++;
                int settingRetryTimes = Global.getInstance().getSettingInfo().settingRetryTimes;
                // A non-positive setting gives a limit of 2. Tracing that limit: failures 1 and 2
                // retry immediately, and failure 3 (count 3 > 2) resets the counter, starts
                // polling and logs. That is the first attempt plus two retries.
                int retryLimit = settingRetryTimes > 0 ? settingRetryTimes : 2;
                if (GetSettingService.this.count > retryLimit) {
                    GetSettingService.this.count = 0;
                    // 轮询只启动一次，避免重复创建定时器
                    if (isFirst) {
                        startPolling();
                        isFirst = !isFirst;
                    }

                    // 本地日志
                    RecordEventUtil.composeRecordLogEvent(3, SeResponse.getMessage(response), null, TAG, "onFailed()", retryLimit);
                    Global.getInstance().getLogger().logError(TAG, SeResponse.getMessage(response));
                    return;
                }

                // Retries immediately, with no delay, by issuing a whole new request.
                requestSetting();
            }
        });
    }

    /**
     * 配置请求体
     */
    private JSONObject composeBody() {
        // The body carries only "_appKey"; if the put throws, the error is logged and an empty
        // object is returned.
        JSONObject params = new JSONObject();
        try {
            params.put("_appKey", Global.getInstance().getAppKey());
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
            RecordEventUtil.composeRecordLogEvent(5, e.toString(), null, TAG, "composeBody()", 0);
        }
        return params;
    }

    /**
     * 默认半小时轮询一次
     */
    private void startPolling() {
        // settingInterval and both range settings are in seconds and are converted to ms. A
        // non-positive minimum becomes 30 min and a non-positive maximum becomes 24 h. The
        // interval is then clamped into that range. Example: settingInterval 600 with no minimum
        // gives 600000 < 1800000, so the delay is 1800000 ms.
        long pollingInterval = Global.getInstance().getSettingInfo().settingInterval * 1000L;
        long minRange = Global.getInstance().getSettingInfo().settingPolingMinRange;
        minRange = minRange <= 0 ? HALF_HOUR_MILLISECOND : minRange * 1000L;
        long maxRange = Global.getInstance().getSettingInfo().settingPolingMaxRange;
        maxRange = maxRange <= 0 ? TWENTY_FOUR_HOUR_MILLISECOND : maxRange * 1000L;
        long delay;
        if (pollingInterval < minRange) {
            delay = minRange;
        } else if (pollingInterval > maxRange) {
            delay = maxRange;
        } else {
            delay = pollingInterval;
        }
        // Fixed-delay schedule: the first run is after one delay, then another run follows every
        // delay. The delay is computed once here, so later setting changes do not alter the
        // period.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                requestSetting();
            }
        };
        timer.schedule(task, delay, delay);
    }

    @Override
    public boolean isCanUseNetWork() {
        return NetworkUtils.isCanConnectionNetWork(Global.getInstance().getContext());
    }
}
