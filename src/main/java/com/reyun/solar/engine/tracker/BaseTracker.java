package com.reyun.solar.engine.tracker;

/**
 * 跟踪器基类: each tracker builds the data of one event type.
 */
public abstract class BaseTracker {

    protected abstract TrackEventType getTrackEventType();

    /**
     * Returns the event with its data set, or null when it must not be reported.
     */
    protected abstract TrackEvent trackEvent(TrackEvent trackEvent);
}
