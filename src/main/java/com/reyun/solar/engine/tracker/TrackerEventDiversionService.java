/*
 * Builds the payload for a diversion service event under the fixed name "_diversion_service".
 * composeProperties writes event type 2, the shared event data and the original properties merged
 * with the predefined data. trackEvent attaches that object and updates the first-time flag. Any
 * exception during composition is recorded as a record log event and logged, and the method then
 * returns null.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONObject;

/**
 * 分流服务事件
 */
class TrackerEventDiversionService extends BaseTracker {
    private static final String TAG = "SELog." + TrackerEventDiversionService.class.getSimpleName();
    private static final TrackEventType TRACK_EVENT_TYPE = TrackEventType.TRACK_EVENT_TYPE_DIVERSION_SERVICE;

    @Override
    public TrackEventType getTrackEventType() {
        return TRACK_EVENT_TYPE;
    }

    @Override
    public TrackEvent trackEvent(TrackEvent trackEvent) {
        JSONObject properties = composeProperties(trackEvent);
        if (Objects.isNull(properties)) {
            return null;
        }
        trackEvent.setTrackEventData(properties);
        trackEvent.setCustomEventName("_diversion_service");
        TrackEventUtil.updateIsFirstTime(trackEvent);
        Global.getInstance().getLogger().logDebug(TAG, trackEvent.getTrackEventData().toString());
        return trackEvent;
    }

    /**
     * 组合参数
     *
     * @param trackEvent 跟踪事件
     * @return trackEventData  JSONObject
     */
    private JSONObject composeProperties(TrackEvent trackEvent) {
        JSONObject trackEventJson = new JSONObject();
        try {
            trackEventJson.put("_type", "event");
            trackEventJson.put("_ts", trackEvent.getTrackTime());
            trackEventJson.put("_event_id", trackEvent.getUuid());
            // The event type is always 2, with no check of the event's source as in the click
            // tracker.
            trackEventJson.put("_event_type", 2);
            TrackEventUtil.composeEventData(trackEventJson, trackEvent);
            trackEventJson.put("_event_name", "_diversion_service");
            JSONObject properties = TrackEventUtil.composeJson(TrackEventUtil.getOriginalProperties(trackEvent),trackEvent.getPredefinedData());
            // A null merge result leaves "properties" as an empty string and skips custom
            // properties.
            if (Objects.isNull(properties)) {
                trackEventJson.put("properties", "");
                return trackEventJson;
            }
            TrackEventUtil.setProperties(trackEventJson,properties);
            TrackEventUtil.setCustomProperties(trackEventJson, trackEvent);
            return trackEventJson;
        } catch (Exception e) {
            RecordEventUtil.composeRecordLogEvent(1,e.toString(),trackEvent, TAG,"composeProperties",0);
            Global.getInstance().getLogger().logError(e);
        }
        return null;
    }
}
