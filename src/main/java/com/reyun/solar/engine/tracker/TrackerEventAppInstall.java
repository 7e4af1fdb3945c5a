/*
 * Builds the "_appInstall" payload for an install-type TrackEvent. When no activation time has
 * been stored yet, it also records that event's track time as the first activation time.
 * trackEvent first gets the JSON from composeProperties and returns null if that failed. It then
 * checks two SPUtils keys, is_track_appinstall and first_activation_time, and may copy the time
 * into the JSON string held by SeSDcardManager. Afterwards it updates the first-time state, logs
 * the payload and returns the same event.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.SPUtils;
import com.reyun.solar.engine.utils.store.SeSDcardManager;
import com.reyun.solar.engine.utils.store.TrackEventUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerEventAppInstall extends BaseTracker {
    private static final String TAG = "SE.TrackerEventAppInstall";

    private static final TrackEventType TRACK_EVENT_TYPE =
            TrackEventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL;

    @Override
    protected TrackEventType getTrackEventType() {
        return TRACK_EVENT_TYPE;
    }

    @Override
    protected TrackEvent trackEvent(TrackEvent trackEvent) {
        JSONObject eventData = composeProperties(trackEvent);
        if (Objects.isNull(eventData)) {
            return null;
        }

        trackEvent.setTrackEventData(eventData);
        trackEvent.setCustomEventName("_appInstall");

        // Both checks must pass for the block below to run: a stored activation time or a true
        // flag skips it.
        boolean isAppInstallTracked = SPUtils.getBoolean("is_track_appinstall", false);
        String firstActivationTime = SPUtils.getString("first_activation_time");
        if(Objects.isEmpty(firstActivationTime) && !isAppInstallTracked){
            //去添加首次激活时间
            SPUtils.putBoolean("is_track_appinstall",true);
            // The flag is already true at this point, so an empty SD card string or a parse
            // failure below is not retried on a later install event.
            String sdCardJson = SeSDcardManager.getInstance(Global.getInstance().getContext()).readEditString();
            if(!Objects.isEmpty(sdCardJson)){
                try{
                    JSONObject json=new JSONObject(sdCardJson);
                    // The time is stored as a string: a track time of 12345 becomes "12345", both
                    // in the SD card JSON and under first_activation_time.
                    json.put("firstActivationTime",String.valueOf(trackEvent.getTrackTime()));
                    SeSDcardManager.getInstance(Global.getInstance().getContext()).writeEditString(json.toString());
                    // first_activation_time is written only after writeEditString returns, and
                    // only when the SD card string was non-empty and parsed as JSON.
                    SPUtils.putString("first_activation_time",String.valueOf(trackEvent.getTrackTime()));
                }catch (JSONException e){
                    // A malformed SD card string ends here; it is only logged, so
                    // first_activation_time stays empty.
                    Global.getInstance().getLogger().logError(e);
                }
            }
        }

        TrackEventUtil.updateIsFirstTime(trackEvent);

        Global.getInstance().getLogger().logDebug(TAG, trackEvent.getTrackEventData().toString());

        return trackEvent;
    }

    private JSONObject composeProperties(TrackEvent trackEvent) {
        JSONObject json = new JSONObject();
        try {
            json.put("_type", "event");
            json.put("_ts", trackEvent.getTrackTime());
            json.put("_event_id", trackEvent.getUuid());
            json.put("_event_type", 1);

            TrackEventUtil.composeEventData(json, trackEvent);

            json.put("_event_name", "_appInstall");

            // Only the original properties are used; predefined data is not merged in the way the
            // impression tracker does it.
            JSONObject properties = TrackEventUtil.getOriginalProperties(trackEvent);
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
