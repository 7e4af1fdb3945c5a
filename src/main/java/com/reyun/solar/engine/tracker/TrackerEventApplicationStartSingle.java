/*
 * Registers the single application start type but adds no payload, passing each event through
 * untouched.
 */
package com.reyun.solar.engine.tracker;

final class TrackerEventApplicationStartSingle extends BaseTracker {
    private static final String TAG = "SELog." + TrackerEventApplicationStartSingle.class.getSimpleName();
    private static final TrackEventType TRACK_EVENT_TYPE = TrackEventType.TRACK_EVENT_TYPE_APPLICATION_START_SINGLE;
    
    @Override
    public TrackEventType getTrackEventType() {
        return TRACK_EVENT_TYPE;
    }

    /**
     * Returns the very instance it receives, so a null input gives a null result.
     */
    @Override
    public TrackEvent trackEvent(TrackEvent trackEvent) {
        return trackEvent;
    }
}
