/*
 * Stores internal log records in a local database table and uploads them in signed batches to a
 * receiver endpoint. reportEvent inserts the new record, trims old rows, and gathers it together
 * with up to 99 earlier rows into a batch marked with status 1. It then hands the batch to
 * sendReport. sendReport adds an HMAC signature to each record and posts them as a JSON array. On
 * success it marks rows status 2, deletes them and sends the next batch on the executor. On
 * failure it retries through updateEventStateFailed until the limit is reached, then marks the
 * rows status 3. A single instance is shared through a holder class.
 */
package com.reyun.solar.engine.net.api;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.db.EventInfo;
import com.reyun.solar.engine.db.SeDbManager;
import com.reyun.solar.engine.net.SeCallBack;
import com.reyun.solar.engine.net.SeHttpClient;
import com.reyun.solar.engine.net.SeRequest;
import com.reyun.solar.engine.net.SeResponse;
import com.reyun.solar.engine.net.SeResponseBody;
import com.reyun.solar.engine.region.lib.SolarEngineRegionPluginManager;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.NetworkUtils;
import com.reyun.solar.engine.utils.store.SeSecurityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地日志采集
 */
public class RecordLogService extends BaseApi {
    private static final String TAG = "SELog.RecordLogService";
    /**
     * 日志每次下发限制1<100
     */
    private static final int RECORD_LOG_MAX_DELETE_NUM = 100;
    /**
     * Size of the fixed pool that runs resends and follow-up batches off the HTTP callback thread.
     */
    private static final int MAX_THREAD_NUM = 100;
    private final ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREAD_NUM, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "SE_RECORD_LOG_REPORT");
        }
    });

    /**
     * Private so the instance can only be obtained through getInstance.
     */
    private RecordLogService(){

    }

    public static RecordLogService getInstance(){
        return RecordLogService.ClassHolder.INSTANCE;
    }

    /**
     * The JVM initializes this holder lazily and once, on the first getInstance call.
     */
    private static final class ClassHolder{
        private static final RecordLogService INSTANCE = new RecordLogService();
    }

    @Override
    public void reportEvent(TrackEvent trackEvent) {
        super.reportEvent(trackEvent);
        if (Objects.isNull(trackEvent)) {
            Global.getInstance().getLogger().logError(TAG, "trackEvent is null");
            return;
        }
        // 开启数据调试模式，不做日志上报
        if (Global.getInstance().getConfig().isDebugModel()) {
            return;
        }
        List<EventInfo> needReportEvents;
        EventInfo insertEvent;
        // The initial status is 0 when the network is reachable and 3 otherwise; the last argument
        // is passed as 101.
        insertEvent = new EventInfo(trackEvent.getTrackEventData().toString(), trackEvent.getUuid(), isCanUseNetWork() ? 0 : 3, System.currentTimeMillis(), trackEvent.getTrackTime(), trackEvent.getTrackEventType().getTrackEventName(), 101);
        // 先插入数据库，防止丢失，再查找
        SeDbManager.getInstance().insertRecordLog(insertEvent);
        // 删除多余日志
        SeDbManager.getInstance().findAllAndDeleteRecordLog(RECORD_LOG_MAX_DELETE_NUM);
        // 准备开始上传日志
        needReportEvents = new ArrayList<>();
        needReportEvents.add(insertEvent);
        // Fetches up to 99 other rows ordered by tms, excluding the new eventId, so the batch
        // holds at most 100 records.
        List<EventInfo> leaveInfos = SeDbManager.getInstance().findAllRecordLogOrderByTms(RECORD_LOG_MAX_DELETE_NUM - 1, insertEvent.eventId);
        if (leaveInfos.size() > 0) {
            needReportEvents.addAll(leaveInfos);
        }

        if (needReportEvents.size() > 0) {
            // 更新上传状态，完成入库
            SeDbManager.getInstance().updateAllRecordLog(needReportEvents, 1);
            // A count of 0 marks the first attempt for this batch.
            sendReport(needReportEvents, 0);
        }
    }

    /**
     * count is the number of earlier failed sends of this same batch and drives the retry limit in
     * updateEventStateFailed.
     */
    private void sendReport(final List<EventInfo> needReportEvents, final int count) {
        // 组织数据发送至sdk服务器
        List<EventInfo> signedEvents = setSignText(needReportEvents);
        JSONArray requestArray = new JSONArray();
        // A record whose eventData is not valid JSON is left out of the body but stays in
        // needReportEvents, so later status updates and deletes still cover it.
        for (int i = 0; i < signedEvents.size(); i++) {
            try {
                requestArray.put(new JSONObject(signedEvents.get(i).eventData));
            } catch (JSONException e) {
                Global.getInstance().getLogger().logError(e);
            }
        }
        Global.getInstance().getLogger().logError(TAG, requestArray.toString());
        // With an empty array the method returns before any callback, so the rows keep the status
        // they had.
        if (requestArray.length() <= 0) {
            Global.getInstance().getLogger().logError(TAG, "request body length must be > 0");
            return;
        }
        String url = Global.getInstance().getDomainNameManagement().getRecordLogDomainName() + "datareceiver/receive/v1/api";
        // 发送至sdk服务器
        int timeout = Global.getInstance().getSettingInfo().receiverTimeout;
        SeRequest request = SeRequest.create()
                .url(url)
                .timeout(timeout > 0 ? timeout * 1000 : Command.Request.SE_REQUEST_TIMEOUT)
                .post(requestArray.toString().replaceAll("\n", ""));
        SeHttpClient.getInstance().enqueue(request, new SeCallBack() {
            @Override
            public void onSuccess(SeRequest request, SeResponse response) {
                // Every unusable response below is treated as a failure and routed to
                // updateEventStateFailed with the current count.
                if (Objects.isNull(response)) {
                    updateEventStateFailed(needReportEvents, count);
                    Global.getInstance().getLogger().logError(TAG, "http response is null");
                    return;
                }

                try {
                    SeResponseBody seResponseBody = response.body();
                    if (Objects.isNull(seResponseBody)) {
                        updateEventStateFailed(needReportEvents, count);
                        Global.getInstance().getLogger().logError(TAG, "response body is null");
                        return;
                    }

                    String result = seResponseBody.string();
                    if (Objects.isEmpty(result)) {
                        updateEventStateFailed(needReportEvents, count);
                        Global.getInstance().getLogger().logError(TAG, "body result is empty");
                        return;
                    }

                    JSONObject result_json = new JSONObject(result);
                    // Success depends only on a "status" key being present; its value is not
                    // inspected.
                    if (!result_json.has("status")) {
                        updateEventStateFailed(needReportEvents, count);
                        Global.getInstance().getLogger().logError(TAG, "data object no status");
                        return;
                    }
                } catch (Exception e) {
                    // 本地日志: a record log of this failure would be sent here again and fail the same way
                    Global.getInstance().getLogger().logError(TAG, "response body deal: " + e);
                    updateEventStateFailed(needReportEvents, count);
                    return;
                }

                // 发送成功准备更新入库
                try {
                    Global.getInstance().getLogger().logDebug(TAG, "event report success!");
                    // The rows are marked status 2 first, then deleted, then the table is queried
                    // for records still waiting.
                    updateEventStateSuccess(needReportEvents);
                    // 发送成功删除入库
                    deleteSuccessData(needReportEvents);
                    // Up to 100 remaining rows are sent as a fresh batch with count 0. The table
                    // is drained one batch per successful upload until this query returns none.
                    List<EventInfo> leaveInfos = SeDbManager.getInstance().findAllRecordLogOrderByTms(RECORD_LOG_MAX_DELETE_NUM);
                    if (leaveInfos.size() <= 0) {
                        Global.getInstance().getLogger().logDebug(TAG, "db data is clear");
                        return;
                    }
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            sendReport(leaveInfos, 0);
                        }
                    });
                } catch (Exception e) {
                    Global.getInstance().getLogger().logError(e);
                }
            }

            @Override
            public void onFailed(SeRequest request, SeResponse response) {
                // In debug mode a failed request is only logged and is not retried.
                if (!Global.getInstance().getConfig().isDebugModel()) {
                    updateEventStateFailed(needReportEvents, count);
                }
                Global.getInstance().getLogger().logError(TAG, SeResponse.getMessage(response));
            }
        });
    }

    private void deleteSuccessData(List<EventInfo> needReportEvents) {
        if (Objects.isNotNull(needReportEvents) && needReportEvents.size() > 0)
            SeDbManager.getInstance().removeAllRecordLog(needReportEvents);
    }

    private void updateEventStateFailed(final List<EventInfo> needReportEvents, final int count) {
        // With the default limit of 2, sends with count 0 and 1 fail into resends (finalCount 1
        // and 2). A send with count 2 gives finalCount 3 > 2, so the rows are marked status 3 and
        // not resent.
        final int finalCount = count + 1;
        int receiverRetryTimes = Global.getInstance().getSettingInfo().receivertRetryTimes;
        int retryLimit = receiverRetryTimes > 0 ? receiverRetryTimes : 2;
        // 限制重发次数
        if (finalCount > retryLimit) {
            SeDbManager.getInstance().updateAllRecordLog(needReportEvents, 3);
            return;
        }
        // The resend runs on the pool rather than on the callback thread, carrying the incremented
        // count.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendReport(needReportEvents, finalCount);
            }
        });
    }

    private void updateEventStateSuccess(List<EventInfo> needReportEvents) {
        if (Objects.isNotNull(needReportEvents) && needReportEvents.size() > 0)
            SeDbManager.getInstance().updateAllRecordLog(needReportEvents, 2);
    }

    /**
     * Rewrites eventData of each EventInfo in place and returns the same objects; a record that
     * fails to parse is added unchanged.
     */
    private List<EventInfo> setSignText(List<EventInfo> needReportEvents) {
        List<EventInfo> signedEvents = new ArrayList<>();
        for (EventInfo eventInfo : needReportEvents) {
            try {
                JSONObject jsonObject = new JSONObject(eventInfo.eventData);
                String si = getSignText(jsonObject);
                JSONObject pro = jsonObject.optJSONObject("properties");
                // "_si" is added only when a signature was produced and the record has a
                // "properties" object.
                if (Objects.isNotEmpty(si) && Objects.isNotNull(pro))
                    pro.put("_si", si);
                eventInfo.eventData = jsonObject.toString();
                signedEvents.add(eventInfo);
            } catch (JSONException e) {
                signedEvents.add(eventInfo);
            }
        }
        return signedEvents;
    }

    /**
     * Builds key=value pairs joined by "&" in alphabetical key order. Empty fields are skipped,
     * except "_ts", which is always added (0 when absent). "_appkey" depends on the package type
     * and "_tenant_id" is a constant. The result is HMAC-MD5 signed with SeSecurityUtils' key.
     * Example: distinct id "d1", ts 5 and no other ids yields
     * "_appkey=…&_distinct_id=d1&_tenant_id=…&_ts=5&".
     */
    private static String getSignText(JSONObject eventData) {
        StringBuilder signStr = new StringBuilder();
        int mPackageType = SolarEngineRegionPluginManager.getPackageType();
        String mAppKey = mPackageType == 1 ? "<APP_KEY>" : "<VG_APP_KEY>";
        String mTenantId = "<TENANT_ID>";
        String mEventName = eventData.optString("_event_name");
        String mEventId = eventData.optString("_event_id");
        String mDistinctId = eventData.optString("_distinct_id");
        String mSessionId = eventData.optString("_session_id");
        String mVisitorId = eventData.optString("_visitor_id");
        String mAccountId = eventData.optString("_account_id");
        long mTrackTime = eventData.optLong("_ts");
        if (Objects.isNotEmpty(mAccountId)) {
            signStr.append("_account_id=").append(mAccountId).append("&");
        }
        if (Objects.isNotEmpty(mAppKey)) {
            signStr.append("_appkey=").append(mAppKey).append("&");
        }
        if (Objects.isNotEmpty(mDistinctId)) {
            signStr.append("_distinct_id=").append(mDistinctId).append("&");
        }
        if (Objects.isNotEmpty(mEventId)) {
            signStr.append("_event_id=").append(mEventId).append("&");
        }
        if (Objects.isNotEmpty(mEventName)) {
            signStr.append("_event_name=").append(mEventName).append("&");
        }
        if (Objects.isNotEmpty(mSessionId)) {
            signStr.append("_session_id=").append(mSessionId).append("&");
        }
        if (Objects.isNotEmpty(mTenantId)) {
            signStr.append("_tenant_id=").append(mTenantId).append("&");
        }
        signStr.append("_ts=").append(mTrackTime).append("&");
        if (Objects.isNotEmpty(mVisitorId)) {
            signStr.append("_visitor_id=").append(mVisitorId);
        }

        String key = SeSecurityUtils.getHmacKey();
        return SeSecurityUtils.getHmacMd5Str(signStr.toString(), key);
    }

    @Override
    public boolean isCanUseNetWork() {
        return NetworkUtils.isCanConnectionNetWork(Global.getInstance().getContext());
    }
}
