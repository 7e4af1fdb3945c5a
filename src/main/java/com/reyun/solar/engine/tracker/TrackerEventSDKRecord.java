/*
 * Builds the payload for the SDK's own log events under the name "sesdk_record_log".
 * composeProperties fills the shared data and properties through RecordEventUtil instead of
 * TrackEventUtil, with no predefined data. trackEvent attaches the result and updates the
 * first-time flag. A JSON failure is only logged, with no further record log event composed, and
 * gives a null result.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackerEventSDKRecord extends BaseTracker {
    private static final String TAG = "SE." + TrackerEventSDKRecord.class.getSimpleName();
    private static final TrackEventType TRACK_EVENT_TYPE = TrackEventType.TRACK_EVENT_TYPE_SDK_RECORD;

    @Override
    public TrackEventType getTrackEventType() {
        return TRACK_EVENT_TYPE;
    }

    /**
     * 跟踪器
     *
     * @param trackEvent 跟踪事件
     * @return TrackEvent
     */
    @Override
    public TrackEvent trackEvent(TrackEvent trackEvent) {
        JSONObject properties = composeProperties(trackEvent);
        if (Objects.isNull(properties)) {
            return null;
        }
        trackEvent.setTrackEventData(properties);
        trackEvent.setCustomEventName("sesdk_record_log");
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
            trackEventJson.put("_event_type", -1);
            trackEventJson.put("_event_name", "sesdk_record_log");
            // Only the JSON object is passed, so these shared fields are filled without reading
            // the track event.
            RecordEventUtil.composeRecordEventData(trackEventJson);
            JSONObject properties = RecordEventUtil.composeJson(RecordEventUtil.getOriginalProperties(trackEvent));
            // If the record properties come back null, "properties" is an empty string and custom
            // properties are not set.
            if (Objects.isNull(properties)) {
                trackEventJson.put("properties", "");
                return trackEventJson;
            }
            TrackEventUtil.setProperties(trackEventJson, properties);
            RecordEventUtil.setCustomProperties(trackEventJson, trackEvent);
            return trackEventJson;
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }
        return null;
    }
}
