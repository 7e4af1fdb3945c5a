/*
 * Builds the payload for a user property update rather than an event. composeProperties writes
 * type "userset", the timestamp, the update type and the shared event data, then adds the user
 * properties as custom properties. trackEvent attaches the result without setting a name or
 * updating the first-time flag. Any exception during composition is recorded and logged, and the
 * method returns null.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONObject;

/**
 * 用户自定义属性器
 */
final class TrackerEventUserSetEvent extends BaseTracker {
    private static final String TAG = "SELog." + TrackerEventUserSetEvent.class.getSimpleName();
    private static final TrackEventType TRACK_EVENT_TYPE = TrackEventType.TRACK_EVENT_TYPE_USER_SET;
    
    @Override
    protected TrackEventType getTrackEventType() {
        return TRACK_EVENT_TYPE;
    }

    /**
     * 跟踪器
     * @param trackEvent 跟踪事件
     */
    @Override
    protected TrackEvent trackEvent(TrackEvent trackEvent) {
        JSONObject properties = composeProperties(trackEvent);
        if(Objects.isNull(properties)){
            return null;
        }
        trackEvent.setTrackEventData(properties);
        Global.getInstance().getLogger().logDebug(TAG, trackEvent.getTrackEventData().toString());
        return trackEvent;
    }

    /**
     * 组合参数
     * @param trackEvent 跟踪事件
     * @return trackEventData  JSONObject
     */
    private JSONObject composeProperties(TrackEvent trackEvent){
        JSONObject trackEventJson = new JSONObject();
        try {
            // No "_event_id", "_event_type" or "_event_name" is written for this type.
            trackEventJson.put("_type", "userset");
            trackEventJson.put("_ts", trackEvent.getTrackTime());
            trackEventJson.put("_userset_type",trackEvent.getUserSetType());
            TrackEventUtil.composeEventData(trackEventJson,trackEvent);
            JSONObject properties = trackEvent.getUserSetProperties();
            // With no user properties, "custom_properties" becomes an empty JSON object, not the
            // empty string the event trackers use for "properties".
            if(Objects.isNull(properties)){
                trackEventJson.put("custom_properties",new JSONObject());
                return trackEventJson;
            }
            TrackEventUtil.setUserCustomProperties(trackEventJson,properties);
            return trackEventJson;
        }catch (Exception e){
            RecordEventUtil.composeRecordLogEvent(1,e.toString(),trackEvent, TAG,"composeProperties",0);
            Global.getInstance().getLogger().logError(e);
        }
        return null;
    }
}
