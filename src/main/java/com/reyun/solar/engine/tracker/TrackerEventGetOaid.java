/*
 * Registers the type used when fetching the OAID and forwards each event unchanged, with no
 * payload built.
 */
package com.reyun.solar.engine.tracker;

final class TrackerEventGetOaid extends BaseTracker {
    private static final String TAG = "SELog." + TrackerEventGetOaid.class.getSimpleName();
    private static final TrackEventType TRACK_EVENT_TYPE = TrackEventType.TRACK_EVENT_TYPE_GET_OAID_EVENT;

    @Override
    protected TrackEventType getTrackEventType() {
        return TRACK_EVENT_TYPE;
    }

    /**
     * Hands back the same instance it was given, and null when given null.
     */
    @Override
    protected TrackEvent trackEvent(TrackEvent trackEvent) {
        return trackEvent;
    }
}
