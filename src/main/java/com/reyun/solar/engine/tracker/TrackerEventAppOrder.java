/*
 * Produces the "_appOrder" payload for an order-type TrackEvent and fills the event with it.
 * trackEvent calls composeProperties and gives up with null on failure. On success it stores the
 * JSON and the custom name, calls TrackEventUtil.updateIsFirstTime and logs the result.
 * composeProperties writes the fixed header keys with _event_type 3, lets composeEventData add to
 * the same object, then merges the original and predefined properties through composeJson before
 * setting them and the custom properties.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONObject;

/**
 * App Order埋点
 *
 */
final class TrackerEventAppOrder extends BaseTracker {
    private static final String TAG = "SELog.TrackerEventAppOrder";

    private static final TrackEventType TRACK_EVENT_TYPE =
            TrackEventType.TRACK_EVENT_TYPE_APPLICATION_ORDER;

    @Override
    public TrackEventType getTrackEventType() {
        return TRACK_EVENT_TYPE;
    }

    /**
     * The returned event is the argument itself, now carrying data and a name; null means no field
     * of it was changed here.
     */
    @Override
    public TrackEvent trackEvent(TrackEvent trackEvent) {
        JSONObject eventData = composeProperties(trackEvent);
        if (Objects.isNull(eventData)) {
            return null;
        }

        trackEvent.setTrackEventData(eventData);
        trackEvent.setCustomEventName("_appOrder");

        TrackEventUtil.updateIsFirstTime(trackEvent);

        // Must follow setTrackEventData, since it reads the stored data back for the log.
        Global.getInstance().getLogger().logDebug(TAG, trackEvent.getTrackEventData().toString());

        return trackEvent;
    }

    /**
     * Builds the "_appOrder" payload. Any exception is recorded and logged and yields null.
     */
    private JSONObject composeProperties(TrackEvent trackEvent) {
        JSONObject json = new JSONObject();
        try {
            json.put("_type", "event");
            json.put("_ts", trackEvent.getTrackTime());
            json.put("_event_id", trackEvent.getUuid());
            json.put("_event_type", 3);

            TrackEventUtil.composeEventData(json, trackEvent);

            // JSONObject.put replaces an existing key, so writing the name after composeEventData
            // fixes it to "_appOrder".
            json.put("_event_name", "_appOrder");

            JSONObject properties = TrackEventUtil.composeJson(
                    TrackEventUtil.getOriginalProperties(trackEvent),
                    trackEvent.getPredefinedData());

            // An empty string stands in for "properties" when the merge yields null, and the
            // custom properties are then not applied.
            if (Objects.isNull(properties)) {
                json.put("properties", "");
                return json;
            }

            TrackEventUtil.setProperties(json, properties);
            TrackEventUtil.setCustomProperties(json, trackEvent);
        } catch (Exception e) {
            // Catching Exception means failures other than JSONException from the helpers are also
            // recorded and turned into null.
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
