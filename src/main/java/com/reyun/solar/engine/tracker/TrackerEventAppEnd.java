/*
 * Turns a quit-type TrackEvent into its "_appEnd" payload and writes that payload back onto the
 * same event. trackEvent asks composeProperties for the JSON object. On success it stores the
 * object and the custom name, lets TrackEventUtil update the first-time state, and logs the
 * payload at debug level. composeProperties fills fixed header keys, passes the object to
 * TrackEventUtil.composeEventData, then attaches the original properties and the custom
 * properties. A JSONException is recorded, logged and turned into null, which makes trackEvent
 * return null as well.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerEventAppEnd extends BaseTracker {
    private static final String TAG = "SELog.TrackerEventAppEnd";

    private static final TrackEventType TRACK_EVENT_TYPE =
            TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT;

    @Override
    protected TrackEventType getTrackEventType() {
        return TRACK_EVENT_TYPE;
    }

    /**
     * Returns null and leaves the event untouched when the payload cannot be built; otherwise
     * returns the same instance it was given.
     */
    @Override
    protected TrackEvent trackEvent(TrackEvent trackEvent) {
        JSONObject eventData = composeProperties(trackEvent);
        if (Objects.isNull(eventData)) {
            return null;
        }

        trackEvent.setTrackEventData(eventData);
        trackEvent.setCustomEventName("_appEnd");
        TrackEventUtil.updateIsFirstTime(trackEvent);

        // The log reads the data back from the event, so this line must stay after
        // setTrackEventData.
        Global.getInstance().getLogger().logDebug(TAG, trackEvent.getTrackEventData().toString());

        return trackEvent;
    }

    private JSONObject composeProperties(TrackEvent trackEvent) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("_type", "event");
            jsonData.put("_ts", trackEvent.getTrackTime());
            jsonData.put("_event_id", trackEvent.getUuid());
            jsonData.put("_event_type", 1);

            TrackEventUtil.composeEventData(jsonData, trackEvent);

            // Put after composeEventData, so JSONObject.put replaces any _event_name the helper
            // may have written.
            jsonData.put("_event_name", "_appEnd");

            JSONObject properties = TrackEventUtil.getOriginalProperties(trackEvent);
            // With no original properties, "properties" becomes an empty string and the custom
            // properties step is skipped.
            if (Objects.isNull(properties)) {
                jsonData.put("properties", "");
                return jsonData;
            }

            TrackEventUtil.setProperties(jsonData, properties);
            TrackEventUtil.setCustomProperties(jsonData, trackEvent);
        } catch (JSONException e) {
            RecordEventUtil.composeRecordLogEvent(1,
                    e.toString(),
                    trackEvent,
                    TAG,
                    "composeProperties",
                    0);
            Global.getInstance().getLogger().logError(e);
            return null;
        }
        return jsonData;
    }
}
