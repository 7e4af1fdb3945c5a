/*
 * Turns an application click into the JSON payload carried by its track event. trackEvent calls
 * composeProperties, which writes the header fields, the shared event data and the merged
 * properties. trackEvent then attaches that object, fixes the event name to "_applicationClick"
 * and updates the first-time flag. A JSON failure during composition is logged and recorded as a
 * record log event, and trackEvent returns null so no half-built event leaves this tracker.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用点击器
 */
class TrackerEventApplicationClick extends BaseTracker {

    private static final String TAG = "SELog." + TrackerEventApplicationClick.class.getSimpleName();
    private static final TrackEventType TRACK_EVENT_TYPE = TrackEventType.TRACK_EVENT_TYPE_APPLICATION_CLICK;
    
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
        if (Objects.isNull(properties)) {
            // A failed composition stops here, so neither the name nor the first-time update is
            // applied to that event.
            return null;
        }
        trackEvent.setTrackEventData(properties);
        trackEvent.setCustomEventName("_applicationClick");
        TrackEventUtil.updateIsFirstTime(trackEvent);
        Global.getInstance().getLogger().logDebug(TAG, trackEvent.getTrackEventData().toString());
        return trackEvent;
    }

    /**
     * 组合参数
     * @param trackEvent 跟踪事件
     * @return trackEventData JSONObject
     */
    private JSONObject composeProperties(TrackEvent trackEvent) {
        JSONObject trackEventJson = new JSONObject();
        try {
            trackEventJson.put("_type", "event");
            trackEventJson.put("_ts", trackEvent.getTrackTime());
            trackEventJson.put("_event_id", trackEvent.getUuid());
            // The source value picks the event type: getFrom() equal to 1 gives 3, and any other
            // value, including 0, gives 2.
            if (trackEvent.getFrom() == 1) {
                trackEventJson.put("_event_type", 3);
            }else {
                trackEventJson.put("_event_type", 2);
            }
            TrackEventUtil.composeEventData(trackEventJson,trackEvent);
            trackEventJson.put("_event_name", "_applicationClick");
            // Original properties are merged with the predefined data. If the merge yields null,
            // "properties" is written as an empty string and the custom properties step below is
            // skipped.
            JSONObject properties = TrackEventUtil.composeJson(TrackEventUtil.getOriginalProperties(trackEvent), trackEvent.getPredefinedData());
            if (Objects.isNull(properties)) {
               trackEventJson.put("properties", "");
                return trackEventJson;
            }
            TrackEventUtil.setProperties(trackEventJson,properties);
            TrackEventUtil.setCustomProperties(trackEventJson,trackEvent);
            return trackEventJson;
        } catch (JSONException e) {
            // Composition errors are kept as a record log event with the exception text, besides
            // being logged.
            RecordEventUtil.composeRecordLogEvent(1,e.toString(),trackEvent, TAG,"composeProperties",0);
            Global.getInstance().getLogger().logError(e);
        }
        return null;
    }
}
