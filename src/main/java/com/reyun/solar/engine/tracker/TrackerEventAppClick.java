package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告点击埋点
 */
final class TrackerEventAppClick extends BaseTracker {
    private static final String TAG = "SELog.TrackerEventAppClick";

    private static final TrackEventType TRACK_EVENT_TYPE =
            TrackEventType.TRACK_EVENT_TYPE_AD_CLICK;

    @Override
    public TrackEventType getTrackEventType() {
        return TRACK_EVENT_TYPE;
    }

    @Override
    public TrackEvent trackEvent(TrackEvent trackEvent) {
        JSONObject eventData = composeProperties(trackEvent);
        if (Objects.isNull(eventData)) {
            return null;
        }

        trackEvent.setTrackEventData(eventData);
        trackEvent.setCustomEventName("_appClick");

        TrackEventUtil.updateIsFirstTime(trackEvent);

        Global.getInstance().getLogger().logDebug(TAG, trackEvent.getTrackEventData().toString());

        return trackEvent;
    }

    /**
     * Builds the "_appClick" payload from the original properties merged with the predefined data, and
     * returns null on a JSONException.
     */
    private JSONObject composeProperties(TrackEvent trackEvent) {
        JSONObject json = new JSONObject();
        try {
            json.put("_type", "event");
            json.put("_ts", trackEvent.getTrackTime());
            json.put("_event_id", trackEvent.getUuid());
            json.put("_event_type", 3);

            TrackEventUtil.composeEventData(json, trackEvent);

            json.put("_event_name", "_appClick");

            JSONObject properties = TrackEventUtil.composeJson(
                    TrackEventUtil.getOriginalProperties(trackEvent),
                    trackEvent.getPredefinedData());

            if (Objects.isNull(properties)) {
                json.put("properties", "");
                return json;
            }

            TrackEventUtil.setProperties(json, properties);
            TrackEventUtil.setCustomProperties(json, trackEvent);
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
        return json;
    }
}
