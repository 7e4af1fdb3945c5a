/*
 * Builds the payload of a preset event whose properties come only from its predefined data, for
 * the types TrackEventType creates with an _event_type number (2 for the A/B test shunt, 3 for the
 * ad click and the attribution data). trackEvent asks composeProperties for the payload, stores it
 * on the event, renames the event after its type and updates its first-time flag. A null payload
 * makes trackEvent return null, so the event is not reported.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预置事件埋点 for the types whose data is only their predefined data: the A/B test shunt, the
 * ad click and the attribution data. The event is named after its type.
 */
final class TrackerEventPresetEvent extends BaseTracker {
    private static final String TAG = "SELog.TrackerEventPresetEvent";

    private final TrackEventType trackEventType;
    private final int eventType;

    /**
     * @param eventType the event's _event_type
     */
    TrackerEventPresetEvent(TrackEventType trackEventType, int eventType) {
        this.trackEventType = trackEventType;
        this.eventType = eventType;
    }

    @Override
    public TrackEventType getTrackEventType() {
        return trackEventType;
    }

    @Override
    public TrackEvent trackEvent(TrackEvent trackEvent) {
        JSONObject eventData = composeProperties(trackEvent);
        if (Objects.isNull(eventData)) {
            return null;
        }

        trackEvent.setTrackEventData(eventData);
        // Replaces any name the caller gave before updateIsFirstTime runs, so the flag is kept
        // under the type's event name.
        trackEvent.setCustomEventName(trackEventType.getTrackEventName());

        TrackEventUtil.updateIsFirstTime(trackEvent);

        Global.getInstance().getLogger().logDebug(TAG, trackEvent.getTrackEventData().toString());

        return trackEvent;
    }

    /**
     * Builds the payload from the original properties merged with the predefined data, and
     * returns null on a JSONException.
     */
    private JSONObject composeProperties(TrackEvent trackEvent) {
        JSONObject json = new JSONObject();
        try {
            json.put("_type", "event");
            json.put("_ts", trackEvent.getTrackTime());
            json.put("_event_id", trackEvent.getUuid());
            json.put("_event_type", eventType);

            TrackEventUtil.composeEventData(json, trackEvent);

            // Put after composeEventData, so the type's name replaces whatever that call wrote
            // under _event_name.
            json.put("_event_name", trackEventType.getTrackEventName());

            JSONObject properties = TrackEventUtil.composeJson(
                    TrackEventUtil.getOriginalProperties(trackEvent),
                    trackEvent.getPredefinedData());

            // Without properties, "properties" holds an empty string and the caller's custom
            // properties are not added.
            if (Objects.isNull(properties)) {
                json.put("properties", "");
                return json;
            }

            TrackEventUtil.setProperties(json, properties);
            TrackEventUtil.setCustomProperties(json, trackEvent);
        } catch (JSONException e) {
            // The failure is also recorded as an SDK record-log event before the null return drops
            // this event.
            RecordEventUtil.composeRecordLogEvent(1,
                    e.toString(),
                    trackEvent,
                    TAG,
                    "composeProperties",
                    0);
            Global.getInstance().getLogger().logError(e);
            return null;
        }
        return json;
    }
}
