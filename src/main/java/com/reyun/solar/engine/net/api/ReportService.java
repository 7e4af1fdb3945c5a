/*
 * Uploads tracked events to the collection endpoint and keeps undelivered ones in the local
 * database until the server accepts them. reportEvent hands each event to a private fixed pool. In
 * normal mode, report stores the event, trims the table, gathers it with older stored rows, marks
 * the batch and calls sendReport; debug mode sends only the single event and never stores it.
 * sendReport signs each record's JSON, posts the array asynchronously and handles the callback. On
 * success it deletes delivered rows and chains another send for rows still stored; on failure it
 * goes through updateEventStateFailed, which resubmits with a higher count until the retry limit
 * and then marks the rows failed. Install events also update shared preference flags that gate the
 * attribution request.
 */
package com.reyun.solar.engine.net.api;

import com.reyun.solar.engine.DataCollationManager;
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
import com.reyun.solar.engine.tracker.TrackEventType;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.NetworkUtils;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.SPUtils;
import com.reyun.solar.engine.utils.store.SeSecurityUtils;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送数据的接口实现
 * 这个主要是把发送数据要执行的过程包装成接口，当前执行的子类实现
 */
public final class ReportService extends BaseApi {
    /**
     * Size of the upload pool; because the pool is fixed, up to 100 sends run at once and later
     * submissions wait in its queue.
     */
    private static final int MAX_THREAD_NUM = 100;
    /**
     * Passed as the limit both when trimming the table after each insert and when reading stored
     * rows for upload: 99 plus the new event in report, and 100 for the follow-up sends after a
     * success.
     */
    private static final int MAX_DELETE_NUM = 100;
    /**
     * 与业务方请求使用不同的线程池
     * 线程命名最为区分
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREAD_NUM, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Workers are not told apart from one another; every thread in the pool carries the
            // same name.
            return new Thread(r, "SE_REPORT");
        }
    });

    public static ReportService getInstance() {
        return ClassHolder.INSTANCE;
    }

    /**
     * 私有构造函数
     */
    private ReportService() {
    }

    /**
     * Network availability only decides the initial status of a stored row (3 when offline, 0
     * otherwise); it is checked when the row is built, not when the request is sent.
     */
    @Override
    public boolean isCanUseNetWork() {
        return NetworkUtils.isCanConnectionNetWork(Global.getInstance().getContext());
    }

    @Override
    public void reportEvent(final TrackEvent trackEvent) {
        // Returns at once; storage, batching and the request all run on a pool thread, so callers
        // never block on the database or network, and a null event is only logged there.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                report(trackEvent);
            }
        });
    }

    /**
     * 1、将数据添加进入本地数据库
     * 2、查询所有的数据
     * 3、判断是否能发送
     * 4、符合条件，组装数据
     * 5、发送数据
     *
     * @param trackEvent 事件模型
     */
    private void report(TrackEvent trackEvent) {
        // A null event is logged and dropped before anything touches the database.
        if (Objects.isNull(trackEvent)) {
            Global.getInstance().getLogger().logError("SELog.Api", "trackEvent is null");
            return;
        }
        // Debug mode skips the store, the trim and the batching; only the new event goes out.
        if (Global.getInstance().getConfig().isDebugModel()) {
            //如果当前是debug模型，只发送不存
            reportDebugModel(trackEvent);
            return;
        }
        // 保存数据
        synchronized (this) {
            // 根据当前网络是否可用设置事件的初始状态
            EventInfo eventInfo = new EventInfo(
                    trackEvent.getTrackEventData().toString(),
                    trackEvent.getUuid(),
                    !isCanUseNetWork() ? 3 : 0,
                    System.currentTimeMillis(),
                    trackEvent.getTrackTime(),
                    trackEvent.getTrackEventType().getTrackEventName(),
                    trackEvent.getTrackEventType() == TrackEventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL
                            ? 100 : 101
            );
            // The row is built first: status 3 without network or 0 with it, and code 100 for the
            // install event type or 101 for any other; setId then runs on it before the insert.
            // The enclosing block holds this instance's lock, so the insert, trim, query and
            // marking from different pool threads do not interleave.
            TrackEventUtil.setId(eventInfo);
            //插入数据
            SeDbManager.getInstance().insert(eventInfo);
            // 在插入新数据后，清理数据库内超出上限的数据
            SeDbManager.getInstance().findAllAndDelete(MAX_DELETE_NUM);
            //临时缓存，下面插入的是需要请求的数据
            List<EventInfo> needReportEvents = new ArrayList<>();
            // 直接存入当前发送的事件
            needReportEvents.add(eventInfo);
            //获取所有待发送的数据
            List<EventInfo> leaveInfos = SeDbManager.getInstance().findAllOrderByTms(MAX_DELETE_NUM - 1, eventInfo.eventId);
            // The new event always leads the batch; stored rows follow in the order
            // findAllOrderByTms returns them, requested with a limit of MAX_DELETE_NUM - 1 = 99
            // and the new event's id.
            if (leaveInfos.size() > 0) {
                needReportEvents.addAll(leaveInfos);
            }
            // Before the send, the whole batch is written with status 1; that code is later
            // replaced by 2 on success or by 3 once retries run out. The first attempt carries
            // error count 0.
            if (needReportEvents.size() > 0) {
                //修改数据库内需要上传的数据的状态
                SeDbManager.getInstance().updateAll(needReportEvents, 1);
                // 发送当前数据
                sendReport(needReportEvents, 0, trackEvent);
            }
        }
    }

    /**
     * 单独处理debug模型
     *
     * @param trackEvent 数据
     */
    private void reportDebugModel(final TrackEvent trackEvent) {
        List<EventInfo> needReportEvents = new ArrayList<>();
        // Built exactly as in report, but never inserted; the debug endpoint receives a
        // one-element batch.
        EventInfo eventInfo = new EventInfo(
                trackEvent.getTrackEventData().toString(),
                trackEvent.getUuid(),
                !isCanUseNetWork() ? 3 : 0,
                System.currentTimeMillis(),
                trackEvent.getTrackTime(),
                trackEvent.getTrackEventType().getTrackEventName(),
                trackEvent.getTrackEventType() == TrackEventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL
                        ? 100 : 101
        );
        needReportEvents.add(eventInfo);
        sendReport(needReportEvents, 0, trackEvent);
    }

    /**
     * 发送事件
     *
     * @param needReportEvents 需要发送的事件
     * @param errorCount       错误发生时的重试次数
     * @param trackEvent       当前存储的事件
     */
    private void sendReport(final List<EventInfo> needReportEvents, final int errorCount, final TrackEvent trackEvent) {
        // setSignText rewrites each record's eventData in place and returns the same EventInfo
        // objects, so a retry re-signs the already signed JSON and overwrites _si.
        List<EventInfo> list = setSignText(needReportEvents, trackEvent);
        JSONArray array = new JSONArray();
        // Each record's text is parsed back into an object so the body is a JSON array of objects
        // rather than of strings; a record that fails to parse is logged and left out of the
        // request.
        for (int i = 0; i < list.size(); i++) {
            try {
                JSONObject object = new JSONObject(list.get(i).eventData);
                array.put(object);
            } catch (JSONException e) {
                //cannotHappen
                Global.getInstance().getLogger().logError(e);
            }
        }
        Global.getInstance().getLogger().logError("SELog.Api", array.toString());
        if (array.length() > 0) {
            String url;
            // Debug mode posts to the debug report path; otherwise the fixed receiver path is
            // appended to the same base domain.
            if (Global.getInstance().getConfig().isDebugModel()) {
                url = Global.getInstance().getDomainNameManagement().getBaseDomainName() + Command.Request.DEBUG_REPORT_EVENT;
            } else {
                url = Global.getInstance().getDomainNameManagement().getBaseDomainName() + "datareceiver/receive/v1/api";
            }
            // The setting is in seconds and overrides the default only when positive:
            // receiverTimeout 5 gives 5 * 1000 = 5000 ms, while 0 or a negative value keeps
            // SE_REQUEST_TIMEOUT.
            int receiverTimeout = Global.getInstance().getSettingInfo().receiverTimeout;
            int timeout = Command.Request.SE_REQUEST_TIMEOUT;
            if (receiverTimeout > 0) {
                timeout = receiverTimeout * 1000;
            }
            // Newlines are stripped from the serialised array before it becomes the POST body.
            SeRequest seRequest = SeRequest.create()
                    .url(url)
                    .timeout(timeout)
                    .post(array.toString().replaceAll("\n", ""));
            // Both callbacks capture needReportEvents, errorCount and trackEvent, so a retry from
            // either path resends the same list with the count carried forward.
            SeHttpClient.getInstance().enqueue(seRequest, new SeCallBack() {
                @Override
                public void onSuccess(SeRequest seRequest, SeResponse seResponse) {
                    // Each early exit below records an install failure when relevant and then
                    // hands the batch to updateEventStateFailed, which either resubmits it or
                    // marks it failed; a transport-level success alone does not count as delivery.
                    if (Objects.isNull(seResponse)) {
                        //应该不会出现
                        String errorMsg = "http response is null";
                        //如果当前是安装事件,上传失败
                        sendInstallFailedRecord(needReportEvents, 3, errorMsg);
                        updateEventStateFailed(needReportEvents, errorCount, trackEvent, errorMsg);
                        Global.getInstance().getLogger().logError("SELog.Api", errorMsg);
                        return;
                    }
                    try {
                        SeResponseBody seResponseBody = seResponse.body();
                        if (Objects.isNull(seResponseBody)) {
                            //应该不会出现
                            String errorMsg = "response body is null";
                            //如果当前是安装事件,上传失败
                            sendInstallFailedRecord(needReportEvents, 3, errorMsg);
                            updateEventStateFailed(needReportEvents, errorCount, trackEvent, errorMsg);
                            Global.getInstance().getLogger().logError("SELog.Api", errorMsg);
                            return;
                        }
                        String result = seResponseBody.string();
                        if (Objects.isEmpty(result)) {
                            //应该不会出现
                            String errorMsg = "body result is empty";
                            //如果当前是安装事件,上传失败
                            sendInstallFailedRecord(needReportEvents, 3, errorMsg);
                            updateEventStateFailed(needReportEvents, errorCount, trackEvent, errorMsg);
                            Global.getInstance().getLogger().logError("SELog.Api", errorMsg);
                            return;
                        }
                        // A body that is not JSON throws here and lands in the catch below; any
                        // JSON object that has a status key, whatever its value, continues to the
                        // success handling.
                        JSONObject rootObject = new JSONObject(result);
                        if (!rootObject.has("status")) {
                            //应该不会出现
                            String errorMsg = "data object no status";
                            //如果当前是安装事件,上传失败
                            sendInstallFailedRecord(needReportEvents, 3, errorMsg);
                            updateEventStateFailed(needReportEvents, errorCount, trackEvent, errorMsg);
                            Global.getInstance().getLogger().logError("SELog.Api", errorMsg);
                            return;
                        }
                    } catch (Exception e) {
                        //应该不会出现
                        String errorMsg = e.toString();
                        // Unlike the other exits, this one also composes a record event (code 3)
                        // with the exception text before the retry decision, and writes nothing to
                        // the local logger.
                        sendInstallFailedRecord(needReportEvents, 3, errorMsg);
                        RecordEventUtil.composeRecordLogEvent(
                                3,
                                errorMsg,
                                trackEvent,
                                "SELog.Api",
                                "response body deal()",
                                0
                        );
                        updateEventStateFailed(needReportEvents, errorCount, trackEvent, errorMsg);
                        return;
                    }

                    //上传成功
                    try {
                        // The flag is reread for each record, so once the first _appInstall in the
                        // batch sets it, later ones skip this branch. The attribution request
                        // fires only when no attribution_cache string is stored, and the first
                        // request time is saved just before it.
                        for (EventInfo info : needReportEvents) {
                            boolean hasInstallSend = SPUtils.getBoolean("install_send", false);
                            if (info.trackEventName.equals("_appInstall") && !hasInstallSend) {
                                //记录当前已发送安装事件
                                SPUtils.putBoolean("install_send", true);
                                //记录安装事件发送成功的状态
                                SPUtils.putInt("install_state", 202);
                                //如果本地不存在归因结果，上传安装成功后，发起归因请求。重试的请求安装事件，不重复请求
                                if (Objects.isEmpty(SPUtils.getString("attribution_cache", ""))) {
                                    SPUtils.putLong("first_request_attr_time", System.currentTimeMillis());
                                    DataCollationManager.getInstance().checkAndGetAttribution();
                                }
                                //上报日志记录
                                RecordEventUtil.composeInsertRecordLogEvent(
                                        5,
                                        "appinstall_send_success",
                                        info,
                                        "SELog.Api", "sendReport()"
                                );
                            }
                        }

                        // In debug mode the rows were never stored, so the status update, the
                        // deletion and the follow-up drain are all skipped.
                        Global.getInstance().getLogger().logDebug("SELog.Api", "event report success!");
                        if (Global.getInstance().getConfig().isDebugModel()) {
                            //debug模型
                            return;
                        }
                        //修改状态
                        updateEventStateSuccess(needReportEvents);
                        //删除存储的已上报成功的数据
                        deleteSuccessData(needReportEvents);
                        //检查数据库内部是否还有数据没有上传成功,这种数据都是以往上报不成功的失败数据
                        List<EventInfo> leaveInfos = SeDbManager.getInstance().findAllOrderByTms(MAX_DELETE_NUM);
                        // Delivered rows are set to status 2 and then removed, and a fresh read of
                        // up to 100 rows decides whether to continue. A non-empty result is sent
                        // as a new batch with error count 0 on a pool thread, so the chain repeats
                        // after each success until the read comes back empty.
                        if (leaveInfos.size() <= 0) {
                            Global.getInstance().getLogger().logDebug("SELog.Api", "db data is clear");
                            return;
                        }
                        executorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                sendReport(leaveInfos, 0, trackEvent);
                            }
                        });
                    } catch (Exception e) {
                        //应该不会出现
                        String errorMsg = e.toString();
                        //如果当前是安装事件,上传失败
                        sendInstallFailedRecord(needReportEvents, 3, errorMsg);
                        // A failure after the server accepted the batch is only logged; no retry
                        // is scheduled, and the rows keep whatever status the completed steps gave
                        // them.
                        RecordEventUtil.composeRecordLogEvent(
                                3,
                                errorMsg,
                                trackEvent,
                                "SELog.Api", "response deal cause exception", 0
                        );
                        Global.getInstance().getLogger().logError(e);
                    }
                }

                // In debug mode a failed request is only logged; otherwise the batch goes to
                // updateEventStateFailed with the response message and counts toward the retry
                // limit.
                @Override
                public void onFailed(SeRequest seRequest, SeResponse seResponse) {
                    //debug模型不修改事件状态
                    if (!Global.getInstance().getConfig().isDebugModel()) {
                        //修改失败事件的上报状态
                        updateEventStateFailed(needReportEvents, errorCount, trackEvent, SeResponse.getMessage(seResponse));
                    }
                    Global.getInstance().getLogger().logError("SELog.Api", SeResponse.getMessage(seResponse));
                }
            });
        } else {
            // Nothing is posted and no callback runs, so the rows keep the status set before the
            // call.
            Global.getInstance().getLogger().logError("SELog.Api", "request body length must be > 0");
        }
    }

    /**
     * 如果当前是安装事件,上传数据失败，记录并设置本地数据
     *
     * @param needReportEvents 上传失败的数据
     * @param errorCode        错误码
     * @param errorMsg         错误msg
     */
    private void sendInstallFailedRecord(List<EventInfo> needReportEvents, int errorCode, String errorMsg) {
        // Acts only while install_send is still false, so once an install upload has succeeded,
        // later failures leave install_state at 202. For each _appInstall record in the batch it
        // sets install_state to 102 and composes a record event with the given code and message.
        if (Objects.isNotNull(needReportEvents) && needReportEvents.size() > 0) {
            boolean hasInstallSend = SPUtils.getBoolean("install_send", false);
            if (!hasInstallSend) {
                for (EventInfo info : needReportEvents) {
                    //如果发生的是安装事件
                    if (info.trackEventName.equals("_appInstall")) {
                        //记录安装事件未发送成功
                        SPUtils.putBoolean("install_send", false);
                        //记录安装事件发送失败的状态
                        SPUtils.putInt("install_state", 102);
                        //上报日志记录
                        RecordEventUtil.composeInsertRecordLogEvent(errorCode, errorMsg, info, "SELog.Api", "sendInstallFailedRecord()");
                    }
                }
            }
        }
    }

    /**
     * 处理签名
     *
     * @param needReportEvents 需要上报的数据
     * @param trackEvent       当前存储的事件
     */
    private List<EventInfo> setSignText(List<EventInfo> needReportEvents, TrackEvent trackEvent) {
        // Returns a new list holding the same EventInfo objects in the same order; every record is
        // kept, signed or not.
        List<EventInfo> newList = new ArrayList<>();
        for (EventInfo eventInfo : needReportEvents) {
            try {
                JSONObject rootObject = new JSONObject(eventInfo.eventData);
                String signText = getSignText(rootObject);
                JSONObject propertiesObject = rootObject.optJSONObject("properties");
                // The signature goes into the nested properties object, so a record without one,
                // or with an empty signature from getSignText, is sent unsigned; the record's text
                // is rewritten either way.
                if (Objects.isNotEmpty(signText) && Objects.isNotNull(propertiesObject)) {
                    propertiesObject.put("_si", signText);
                }
                eventInfo.eventData = rootObject.toString();
                newList.add(eventInfo);
            } catch (JSONException e) {
                //数据结构异常，当前条目不添加签名，但是需要上报
                RecordEventUtil.composeRecordLogEvent(
                        3,
                        e.toString(),
                        trackEvent,
                        "SELog.Api", "setSignText()", 0
                );
                // A record whose text is not valid JSON is still returned unchanged and logged;
                // sendReport then drops it when it parses the list again.
                newList.add(eventInfo);
            }
        }
        return newList;
    }

    /**
     * 获取签名
     *
     * @param rootObject 当前事件
     * @return 经过加密的签名
     */
    private String getSignText(JSONObject rootObject) {
        // Builds a canonical string of the event's identity fields and returns its HMAC-MD5 under
        // getHmacKey, or an empty string when building throws. Fields are appended in a fixed
        // alphabetical key order as key=value&, and empty ones are skipped. The exception is _ts,
        // which is always present and becomes 0 through optLong when missing.
        String signText = null;
        StringBuilder sb = null;
        try {
            sb = new StringBuilder();
            int eventType = rootObject.optInt("_event_type");
            String eventName = rootObject.optString("_event_name");
            String eventId = rootObject.optString("_event_id");
            String distinctId = rootObject.optString("_distinct_id");
            String sessionId = rootObject.optString("_session_id");
            String visitorId = rootObject.optString("_visitor_id");
            String accountId = rootObject.optString("_account_id");
            long ts = rootObject.optLong("_ts");
            if (Objects.isNotEmpty(accountId)) {
                sb.append("_account_id=");
                sb.append(accountId);
                sb.append("&");
            }
            String appKey;
            String tenantId;
            // Events of type -1 named sdkRCRequestCost are signed with a fixed app key, picked by
            // the region plugin's package type, and a fixed tenant id instead of values read from
            // the record.
            if (eventType == -1 && eventName.equals("sdkRCRequestCost")) {
                if (SolarEngineRegionPluginManager.getPackageType() == 1) {
                    appKey = "<APPKEY_PACKAGE_TYPE_1>";
                } else {
                    appKey = "<APPKEY_DEFAULT>";
                }
                tenantId = "<TENANT_ID>";
            } else {
                appKey = rootObject.optString("_appkey");
                tenantId = rootObject.optString("_tenant_id");
            }
            if (Objects.isNotEmpty(appKey)) {
                sb.append("_appkey=");
                sb.append(appKey);
                sb.append("&");
            }
            if (Objects.isNotEmpty(distinctId)) {
                sb.append("_distinct_id=");
                sb.append(distinctId);
                sb.append("&");
            }
            if (Objects.isNotEmpty(eventId)) {
                sb.append("_event_id=");
                sb.append(eventId);
                sb.append("&");
            }
            if (Objects.isNotEmpty(eventName)) {
                sb.append("_event_name=");
                sb.append(eventName);
                sb.append("&");
            }
            if (Objects.isNotEmpty(sessionId)) {
                sb.append("_session_id=");
                sb.append(sessionId);
                sb.append("&");
            }
            if (Objects.isNotEmpty(tenantId)) {
                sb.append("_tenant_id=");
                sb.append(tenantId);
                sb.append("&");
            }
            // Worked case: empty account id, appkey k, event name e, no distinct, event, session
            // or tenant ids, ts 5 and no visitor gives _appkey=k&_event_name=e&_ts=5&. The
            // trailing & stays because _visitor_id, the only field appended without one, is
            // missing.
            sb.append("_ts=");
            sb.append(ts);
            sb.append("&");

            if (Objects.isNotEmpty(visitorId)) {
                sb.append("_visitor_id=");
                sb.append(visitorId);
            }
        } catch (Exception e) {
            //数据结构异常，可能性小，如果出现不上报签名
            sb = null;
            RecordEventUtil.composeRecordLogEvent(
                    5,
                    e.toString(),
                    null,
                    "SELog.Api", "setSignText()", 0
            );
            Global.getInstance().getLogger().logError("SELog.Api", e.toString());
        }
        // sb is null only after the catch, which gives an empty signature that setSignText treats
        // as unsigned.
        if (Objects.isNull(sb)) {
            signText = "";
        } else {
            signText = SeSecurityUtils.getHmacMd5Str(new String(sb), SeSecurityUtils.getHmacKey());
        }
        return signText;
    }

    /**
     * 修改已上传成功的数据的状态
     *
     * @param needReportEvents 需要上报的数据
     */
    private void updateEventStateSuccess(List<EventInfo> needReportEvents) {
        // Status 2 is written just before deleteSuccessData removes the same rows; empty or null
        // lists are ignored by both methods.
        if (Objects.isNotNull(needReportEvents) && needReportEvents.size() > 0) {
            //修改状态
            SeDbManager.getInstance().updateAll(needReportEvents, 2);
        }
    }

    /**
     * 删除数据库中已上报的数据
     *
     * @param needReportEvents 需要上报的数据
     */
    private void deleteSuccessData(List<EventInfo> needReportEvents) {
        if (Objects.isNotNull(needReportEvents) && needReportEvents.size() > 0) {
            SeDbManager.getInstance().removeAll(needReportEvents);
        }
    }

    /**
     * 接口请求完毕，修改事件
     * 未超过重试次数时重新发送，超过后将事件标记为失败状态，
     * 后续在下一次的事件发送中，将上传失败的事件继续上传
     *
     * @param needReportEvents 需要上报的数据
     * @param errorCount       错误发生时的重试次数
     * @param trackEvent       当前存储的事件
     * @param errorMsg         错误提示
     */
    private void updateEventStateFailed(final List<EventInfo> needReportEvents,
                                        final int errorCount, final TrackEvent trackEvent, String errorMsg) {
        // The count is the number of failed attempts including this one. With the default limit of
        // 2, count 0 fails and becomes 1, which is resubmitted; count 1 becomes 2, also
        // resubmitted; count 2 becomes 3, which is greater than 2. The rows are then set to status
        // 3 after three attempts in total and stay in the table.
        final int nextErrorCount = errorCount + 1;
        // A setting of 0 or less falls back to 2 retries.
        int receiverRetryTimes = Global.getInstance().getSettingInfo().receivertRetryTimes;
        // 配置表没有设置的话，默认重试2次
        if (receiverRetryTimes <= 0) {
            receiverRetryTimes = 2;
        }
        if (nextErrorCount > receiverRetryTimes) {
            //如果当前是安装事件,上传失败
            sendInstallFailedRecord(needReportEvents, 3, errorMsg);
            //重试过多，修改失败事件状态,请求失败的事件需要更换为失败状态
            RecordEventUtil.composeRecordLogEvent(
                    3,
                    errorMsg,
                    trackEvent,
                    "SELog.Api", "onFailed()", receiverRetryTimes
            );
            // Past the limit, no further send is scheduled from this chain.
            SeDbManager.getInstance().updateAll(needReportEvents, 3);
            return;
        }
        //在线程池中重新发送
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // The resend goes through sendReport again, so the list is re-signed and re-posted
                // with the increased count; there is no delay between attempts.
                sendReport(needReportEvents, nextErrorCount, trackEvent);
            }
        });

    }

    private final static class ClassHolder {
        /**
         * Holder idiom: INSTANCE is created when this class is first initialised, which happens on
         * the first getInstance call, so the singleton and its pool are built lazily and only
         * once.
         */
        private final static ReportService INSTANCE = new ReportService();
    }
}
