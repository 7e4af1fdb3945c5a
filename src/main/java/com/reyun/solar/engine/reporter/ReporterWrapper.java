package com.reyun.solar.engine.reporter;

import com.reyun.solar.engine.net.api.BaseApi;
import com.reyun.solar.engine.net.api.RecordLogService;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.tracker.TrackEventType;

/**
 * ReporterWrapper 控制事件的上报: the SDK's own record log goes to RecordLogService, every other
 * event to the reporter.
 */
public final class ReporterWrapper {

    private final BaseApi reporter;

    public ReporterWrapper(BaseApi reporter) {
        this.reporter = reporter;
    }

    public void reportEvent(TrackEvent trackEvent) {
        if (trackEvent.getTrackEventType() == TrackEventType.TRACK_EVENT_TYPE_SDK_RECORD) {
            RecordLogService.getInstance().reportEvent(trackEvent);
        } else {
            reporter.reportEvent(trackEvent);
        }
    }
}
