package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.SPUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 跟踪事件: what a caller tracks, and the data its tracker builds from it.
 */
public class TrackEvent {
    private final TrackEventType trackEventType;
    private String customEventName;
    private final JSONObject predefinedData;
    private JSONObject customData;
    private final int from;
    private String userSetType;
    private JSONObject userSetProperties;
    private JSONObject trackEventData;
    private final long trackTime = System.currentTimeMillis();
    private final String uuid = UUID.randomUUID().toString();
    private final int logCount = nextLogCount();

    /**
     * @param customEventName the caller's event name; when empty, the type's event name is used,
     *                        which is also the key of the event's first-time flag
     * @param unused          every caller passes null
     */
    public TrackEvent(TrackEventType trackEventType, String customEventName, Object unused,
                      JSONObject predefinedData, JSONObject customData) {
        this(trackEventType, customEventName, unused, predefinedData, customData, 0);
    }

    /**
     * @param from 1 when the app calls trackAppViewScreen/trackAppClick itself, 0 when auto-tracked
     */
    public TrackEvent(TrackEventType trackEventType, String customEventName, Object unused,
                      JSONObject predefinedData, JSONObject customData, int from) {
        this.trackEventType = trackEventType;
        this.customEventName = Objects.isEmpty(customEventName) && Objects.isNotNull(trackEventType)
                ? trackEventType.getTrackEventName() : customEventName;
        this.predefinedData = predefinedData;
        this.customData = customData;
        this.from = from;
    }

    /**
     * 用户属性事件
     *
     * @param userSetType one of Command.User's operation names
     */
    public TrackEvent(TrackEventType trackEventType, String userSetType, JSONObject userSetProperties) {
        this(trackEventType, "", null, null, null, 0);
        this.userSetType = userSetType;
        this.userSetProperties = userSetProperties;
    }

    public static TrackEvent wrapTrackEvent(Object obj) {
        return obj instanceof TrackEvent ? (TrackEvent) obj : null;
    }

    /**
     * _log_count: the sequence number of the event on this device, kept under "log_count".
     */
    private static synchronized int nextLogCount() {
        int count = SPUtils.getInt("log_count", 0) + 1;
        SPUtils.putInt("log_count", count);
        return count;
    }

    public TrackEventType getTrackEventType() {
        return trackEventType;
    }

    public String getCustomEventName() {
        return customEventName;
    }

    public void setCustomEventName(String customEventName) {
        this.customEventName = customEventName;
    }

    public JSONObject getTrackEventData() {
        return trackEventData;
    }

    public void setTrackEventData(JSONObject trackEventData) {
        this.trackEventData = trackEventData;
    }

    public long getTrackTime() {
        return trackTime;
    }

    public String getUuid() {
        return uuid;
    }

    public int getLogCount() {
        return logCount;
    }

    public JSONObject getPredefinedData() {
        return predefinedData;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public int getFrom() {
        return from;
    }

    public String getUserSetType() {
        return userSetType;
    }

    public JSONObject getUserSetProperties() {
        return userSetProperties;
    }

    /**
     * The number of stored events a _delete event reports; it is sent among its custom properties.
     */
    public void setDeleteCount(int deleteCount) {
        try {
            if (Objects.isNull(customData)) {
                customData = new JSONObject();
            }
            customData.put("delete_count", deleteCount);
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }
    }

    @Override
    public String toString() {
        return "TrackEvent{type=" + trackEventType + ", name=" + customEventName + ", uuid=" + uuid
                + ", predefinedData=" + predefinedData + ", customData=" + customData
                + ", userSetType=" + userSetType + ", userSetProperties=" + userSetProperties + "}";
    }
}
