/*
 * Builds the payload for a delete event. composeProperties writes a fixed event type of -1 and the
 * name "_delete", then adds the shared event data and the event's original properties. trackEvent
 * attaches the result, sets the same name and updates the first-time flag. Unlike the click and
 * custom trackers, no predefined data is merged in. A JSON failure is recorded and logged and
 * produces a null result.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

class TrackerEventDelete extends BaseTracker {

    private static final String TAG = "SELog." + TrackerEventDelete.class.getSimpleName();
    private static final TrackEventType TRACK_EVENT_TYPE = TrackEventType.TRACK_EVENT_TYPE_DELETE;
    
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
            return null;
        }
        trackEvent.setTrackEventData(properties);
        trackEvent.setCustomEventName("_delete");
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
            // The event type is fixed at -1 whatever the event's source.
            trackEventJson.put("_event_type", -1);
            TrackEventUtil.composeEventData(trackEventJson, trackEvent);
            trackEventJson.put("_event_name", "_delete");
            // The original properties are used as they are; if they are null, "properties" is
            // written as an empty string and custom properties are skipped.
            JSONObject properties = TrackEventUtil.getOriginalProperties(trackEvent);
            if (Objects.isNull(properties)) {
                trackEventJson.put("properties", "");
                return trackEventJson;
            }
            TrackEventUtil.setProperties(trackEventJson,properties);
            TrackEventUtil.setCustomProperties(trackEventJson, trackEvent);
            return trackEventJson;
        } catch (JSONException e) {
            RecordEventUtil.composeRecordLogEvent(1,e.toString(),trackEvent, TAG,"composeProperties",0);
            Global.getInstance().getLogger().logError(e);
        }
        return null;
    }
}
