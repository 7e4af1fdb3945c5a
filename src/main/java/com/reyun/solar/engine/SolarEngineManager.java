/*
 * Public entry point that turns app analytics calls into TrackEvent objects and hands them to the
 * Global singleton's director. Each preset track overload pairs a TrackEventType with a payload
 * built by an Objects factory method, then funnels through track(TrackEvent). Two separate flags
 * exist: initialized allows Global to be set up only once, while isInit gates most other calls
 * through CheckUtil. The super property, preset property and channel setters skip the isInit gate
 * and validate their own input instead. Getters return null when the isInit check fails.
 */
package com.reyun.solar.engine;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.reyun.solar.engine.autotrack.AutoTrackManager;
import com.reyun.solar.engine.infos.PresetEventType;
import com.reyun.solar.engine.tracker.SEUserDeleteType;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.tracker.TrackEventType;
import com.reyun.solar.engine.utils.CheckUtil;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.AttributionUtil;
import com.reyun.solar.engine.utils.store.SPUtils;
import com.reyun.solar.engine.utils.store.Util;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SolarEngineManager {
    private static final String TAG = "SELog.SolarEngine";
    /**
     * compareAndSet flips this once, so only the first initialize call reaches Global and every
     * later call just logs. Nothing in this class resets it.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Volatile so the unsynchronized identity and auto-track methods see the latest value. This
     * class only reads it, passing it to CheckUtil before doing any work.
     */
    protected volatile boolean isInit = false;

    private SolarEngineManager() {
    }

    /**
     * ClassHolder is loaded on the first getInstance call, and the JVM runs class initialization
     * once, so every caller shares one instance without locking.
     */
    public static SolarEngineManager getInstance() {
        return ClassHolder.SOLAR_ENGINE_MANAGER;
    }

    private static final class ClassHolder {
        private static final SolarEngineManager SOLAR_ENGINE_MANAGER = new SolarEngineManager();
    }

    /**
     * A null config is replaced by a default from SolarEngineConfig.Builder. A second call is
     * ignored apart from the log line, even if it passes a different appKey or userId.
     */
    public synchronized void initialize(Context context, String appKey, String userId, SolarEngineConfig solarEngineConfig) {
        if (initialized.compareAndSet(false, true)) {
            Global.getInstance().initialize(context, appKey, userId, Objects.isNull(solarEngineConfig) ? new SolarEngineConfig.Builder().build() : solarEngineConfig);
        } else {
            Log.e(TAG, "Please do not call init repeatedly");
        }
    }

    /**
     * Ad impression event: the eight ad fields become the payload and properties travel separately
     * as caller-defined properties. Many track overloads differ only in their parameter lists, so
     * changing a parameter type here can route existing calls to another event type or make them
     * ambiguous.
     */
    public synchronized void track(String adNetworkPlatform, String mediationPlatform, int adType, String adNetworkAppID,
                                   String adNetworkADID, double ecpm, String currencyType, boolean isRenderSuccess, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_IMPRESSION, "", null,
                Objects.createApplicationImpression(adNetworkPlatform, mediationPlatform, adType, adNetworkAppID,
                        adNetworkADID, ecpm, currencyType, isRenderSuccess), properties);

        // track is synchronized on the same monitor as this method; Java monitors are reentrant,
        // so this nested call does not block.
        track(trackEvent);
    }

    public synchronized void track(String orderID, double payAmount, String currencyType, String payType, String productID,
                                   String productName, int productNum, int payState, String failedCode, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_PURCHASE, "", null, Objects.createApplicationPurchase(orderID, payAmount,
                currencyType, payType, productID, productName, productNum, payState, failedCode), properties);

        track(trackEvent);
    }

    /**
     * Diversion event, picked by the (String, int) signature; no custom properties are accepted,
     * so null is passed.
     */
    public synchronized void track(String groupID, int groupState) {
        if (!CheckUtil.isInit(isInit)) return;

        TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_DIVERSION_SERVICE, "", null, Objects.createApplicationDiversionService(groupID, groupState), null);

        // getInstance() returns this same singleton, so this call behaves exactly like calling
        // track(trackEvent) directly.
        SolarEngineManager.getInstance().track(trackEvent);
    }

    /**
     * A/B test shunt event, picked by the (String, String, int) signature, again with null custom
     * properties.
     */
    public synchronized void track(String experimentID, String experimentGroupID, int accessState) {
        if (!CheckUtil.isInit(isInit)) return;

        TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_ABTESTING_SHUNT, "", null,
                Objects.createApplicationABtestShunt(experimentID, experimentGroupID, accessState), null);

        SolarEngineManager.getInstance().track(trackEvent);
    }

    public synchronized void trackAppRegister(String regType, String status, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_REGISTER, "",
                null, Objects.createApplicationRegister(regType, status), properties);

        SolarEngineManager.getInstance().track(trackEvent);
    }

    public synchronized void trackAppLogin(String loginType, String status, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_LOGIN, "",
                null, Objects.createApplicationLogin(loginType, status), properties);

        SolarEngineManager.getInstance().track(trackEvent);
    }

    /**
     * Order event, picked by (String, double, String, String, String, JSONObject); compare the ad
     * click overload below, which takes an int ad type in third place instead.
     */
    public synchronized void track(String orderId, double payAmount, String currencyType, String payType,
                                   String status, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_ORDER,
                "", null, Objects.createApplicationOrder(orderId, payAmount, currencyType, payType, status), properties));
    }

    public synchronized void track(String adPlatform, String mediationPlatform, int adType, String adNetworkADID, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_AD_CLICK,
                "", null, Objects.createApplicationAdClick(adPlatform, mediationPlatform, adType, adNetworkADID), properties));
    }

    /**
     * Attribution event: eleven String fields, passed in this order to createApplicationAttr,
     * followed by the custom properties.
     */
    public synchronized void track(String adNetwork, String subChannel, String adAccountId, String adAccountName, String adCampaignId,
                                   String adCampaignName, String adOfferId, String adOfferName, String adCreativeId, String adCreativeName,
                                   String attributionPlatform, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APP_ATTR, "", null,
                Objects.createApplicationAttr(adNetwork, subChannel, adAccountId, adAccountName, adCampaignId, adCampaignName,
                        adOfferId, adOfferName, adCreativeId, adCreativeName, attributionPlatform),
                properties));
    }

    /**
     * The view-screen and click events pass an extra trailing argument of 1 to the TrackEvent
     * constructor, which the other preset events omit.
     */
    public synchronized void trackAppViewScreen(Activity page, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN, "", null,
                Objects.createApplicationAppViewScreen(page), properties, 1);
        SolarEngineManager.getInstance().track(trackEvent);
    }

    public synchronized void trackAppClick(View view, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_CLICK, "", null,
                Objects.createApplicationApplicationClick(view), properties, 1);
        SolarEngineManager.getInstance().track(trackEvent);
    }

    /**
     * Custom events carry the caller's eventName and no preset payload. This method does not check
     * the name; it is passed through as given.
     */
    public synchronized void track(String eventName, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT, eventName, null, null, properties));
    }

    /**
     * Every path ends here. The isInit check repeats so that a caller who builds a TrackEvent and
     * passes it in directly is gated as well.
     */
    public synchronized void track(TrackEvent trackEvent) {
        if (!CheckUtil.isInit(isInit)) return;
        Global.getInstance().getDirector().trackEvent(trackEvent);
    }

    /**
     * Creating and sending a timer event are separate steps: the caller keeps this TrackEvent and
     * later passes it to trackTimerEvent. Returns null when the isInit check fails.
     */
    public synchronized TrackEvent createTimerEvent(String eventName, JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return null;

        return new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_TIMER_EVENT, eventName, null, null, properties);
    }

    public synchronized void trackTimerEvent(TrackEvent trackEvent) {
        if (!CheckUtil.isInit(isInit)) return;
        track(trackEvent);
    }

    public synchronized void userUpdate(JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        // The user profile operations all send TRACK_EVENT_TYPE_USER_SET and differ only in the
        // name string ("userUpdate", "userInit" and so on), using the three-argument constructor
        // with the properties as the payload.
        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userUpdate", properties));
    }

    public synchronized void userInit(JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userInit", properties));
    }

    public synchronized void userAdd(JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userAdd", properties));
    }

    /**
     * The varargs keys are converted to JSON by Util.alterableStringToJson before sending, for
     * example userUnset("a", "b") sends both names in one event.
     */
    public synchronized void userUnset(String... keys) {
        if (!CheckUtil.isInit(isInit)) return;

        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userUnset", Util.alterableStringToJson(keys)));
    }

    public synchronized void userAppend(JSONObject properties) {
        if (!CheckUtil.isInit(isInit)) return;

        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, "userAppend", properties));
    }

    public synchronized void userDelete(SEUserDeleteType type) {
        if (!CheckUtil.isInit(isInit)) return;
        String eventUserDelete;
        // Any type other than DELETE_BY_ACCOUNTID, including null, falls to the visitor-id
        // variant. The event carries no properties.
        if (type == SEUserDeleteType.DELETE_BY_ACCOUNTID) {
            eventUserDelete = "userDeleteByAccountId";
        } else {
            eventUserDelete = "userDeleteByVisitorId";
        }
        TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_USER_SET, eventUserDelete, null);
        SolarEngineManager.getInstance().track(trackEvent);
    }


    /**
     * The identity methods are not synchronized; they rely on the volatile isInit read and
     * delegate state to Global's UserInfo.
     */
    public void setVisitorID(String visitorId) {
        if (!CheckUtil.isInit(isInit)) return;
        Global.getInstance().getUserInfo().setVisitorID(visitorId);
    }

    /**
     * Uses the isInitWithReturnValue variant and yields null rather than a visitor id when it
     * fails.
     */
    public String getVisitorID() {
        return CheckUtil.isInitWithReturnValue(isInit) ? Global.getInstance().getUserInfo().getVisitorID() : null;
    }

    public void login(String accountId) {
        if (!CheckUtil.isInit(isInit)) return;
        Global.getInstance().getUserInfo().setAccountId(accountId);
    }

    public String getAccountID() {
        return CheckUtil.isInitWithReturnValue(isInit) ? Global.getInstance().getUserInfo().getAccountID() : null;
    }

    /**
     * Clears only the account id; the visitor id set through setVisitorID is untouched.
     */
    public void logout() {
        if (!CheckUtil.isInit(isInit)) return;
        Global.getInstance().getUserInfo().clearAccountID();
    }

    /**
     * The super property setters require only a valid Context, not isInit, so they can run before
     * initialize. When isLegalkey rejects the key, this method sets nothing and returns normally.
     * The same rule holds for each typed overload below.
     */
    public void setSuperProperties(Context context, String key, int value) {
        if (!CheckUtil.checkContext(context)) return;
        if (CheckUtil.isLegalkey(key)) {
            Global.getInstance().getPropertyManager(context).setSuperProperties(key, value);
        }
    }

    public void setSuperProperties(Context context, String key, long value) {
        if (!CheckUtil.checkContext(context)) return;
        if (CheckUtil.isLegalkey(key)) {
            Global.getInstance().getPropertyManager(context).setSuperProperties(key, value);
        }
    }

    public void setSuperProperties(Context context, String key, float value) {
        if (!CheckUtil.checkContext(context)) return;
        if (CheckUtil.isLegalkey(key)) {
            Global.getInstance().getPropertyManager(context).setSuperProperties(key, value);
        }
    }

    public void setSuperProperties(Context context, String key, double value) {
        if (!CheckUtil.checkContext(context)) return;
        if (CheckUtil.isLegalkey(key)) {
            Global.getInstance().getPropertyManager(context).setSuperProperties(key, value);
        }
    }

    public void setSuperProperties(Context context, String key, boolean value) {
        if (!CheckUtil.checkContext(context)) return;
        if (CheckUtil.isLegalkey(key)) {
            Global.getInstance().getPropertyManager(context).setSuperProperties(key, value);
        }
    }

    public void setSuperProperties(Context context, String key, String value) {
        if (!CheckUtil.checkContext(context)) return;
        if (CheckUtil.isLegalkey(key)) {
            Global.getInstance().getPropertyManager(context).setSuperProperties(key, value);
        }
    }

    public void setSuperProperties(Context context, String key, JSONArray value) {
        if (!CheckUtil.checkContext(context)) return;
        if (CheckUtil.isLegalkey(key)) {
            Global.getInstance().getPropertyManager(context).setSuperProperties(key, value);
        }
    }
    
    public void setSuperProperties(Context context, String key, JSONObject value) {
        if (!CheckUtil.checkContext(context)) return;
        if (CheckUtil.isLegalkey(key)) {
            Global.getInstance().getPropertyManager(context).setSuperProperties(key, value);
        }
    }

    /**
     * Unlike the setters, unset does not run isLegalkey on the key before delegating.
     */
    public void unsetSuperProperty(Context context, String key) {
        if (!CheckUtil.checkContext(context)) return;
        Global.getInstance().getPropertyManager(context).unsetSuperProperty(key);
    }

    public void clearSuperProperties(Context context) {
        if (!CheckUtil.checkContext(context)) return;
        Global.getInstance().getPropertyManager(context).clearSuperProperties();
    }

    public void setGaid(String gaId) {
        if (!CheckUtil.isInit(isInit)) return;
        Global.getInstance().getUserInfo().setGaid(gaId);
    }

    /**
     * No isInit check here; the only gate is CheckUtil's test on the properties object before
     * PresetEventManager stores them.
     */
    public synchronized void setPresetEventProperties(PresetEventType eventType, JSONObject properties) {
        if (CheckUtil.isCanSetPresetEventProperties(properties)) {
            PresetEventManager.getInstance().setPresetEventProperties(eventType, properties);
        }
    }

    /**
     * Like the preset properties, the channel is gated only by its own validation, not by isInit.
     */
    public void setChannel(String channel) {
        if (CheckUtil.isCanSetChannel(channel)) {
            Global.getInstance().getUserInfo().setChannel(channel);
        }
    }

    public void setGDPRArea(boolean isGdpr) {
        if (!CheckUtil.isInit(isInit)) return;
        Global.getInstance().getConfig().setGDPRArea(isGdpr);
    }

    public String getDistinctId() {
        // Read directly from SPUtils under the key "distinct_id", with "" as the default when
        // nothing is stored, so an initialized SDK returns "" rather than null.
        return CheckUtil.isInitWithReturnValue(isInit) ? SPUtils.getString("distinct_id", "") : null;
    }

    public JSONObject getAttribution() {
        return CheckUtil.isInitWithReturnValue(isInit) ? AttributionUtil.getAttribution() : null;
    }

    /**
     * The auto-track toggles and filters below only forward to the AutoTrackManager singleton.
     * Each one is a no-op until the isInit check passes.
     */
    public void enableAutoTrack() {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().enableAutoTrack();
    }

    public void disableAutoTrack() {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().disableAutoTrack();
    }

    public void enableAutoTrackAppClick() {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().enableAutoTrackAppClick();
    }

    public void disableAutoTrackAppClick() {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().disableAutoTrackAppClick();
    }

    public void enableAutoTrackApViewScreen() {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().enableAutoTrackApViewScreen();
    }

    public void disableAutoTrackApViewScreen() {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().disableAutoTrackApViewScreen();
    }

    /**
     * Ignore and restore calls for activities and view types are paired, so a restore passes the
     * same class that the ignore call registered.
     */
    public void ignoreAutoTrackActivity(Class<?> ignoredActivity) {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().ignoreAutoTrackActivity(ignoredActivity);
    }

    public void restoreAutoTrackActivity(Class<?> restoredActivity) {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().restoreAutoTrackActivity(restoredActivity);
    }

    public void ignoreAutoTrackActivities(List<Class<?>> ignoredActivities) {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().ignoreAutoTrackActivities(ignoredActivities);
    }

    public void restoreAutoTrackActivities(List<Class<?>> restoredActivities) {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().restoreAutoTrackActivities(restoredActivities);
    }

    public void ignoreViewType(Class ignoredViewType) {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().ignoreViewType(ignoredViewType);
    }

    public void restoreViewType(Class restoredViewType) {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().restoreViewType(restoredViewType);
    }

    /**
     * Attaches a caller-chosen id and, below, custom properties to a specific View via
     * AutoTrackManager. Like the toggles, these are dropped before initialization.
     */
    public void setViewId(View view, String viewId) {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().setViewId(view, viewId);
    }

    public void setViewProperties(View view, JSONObject customProperties) {
        if (!CheckUtil.isInit(isInit)) return;
        AutoTrackManager.getInstance().setViewProperties(view, customProperties);
    }
}
