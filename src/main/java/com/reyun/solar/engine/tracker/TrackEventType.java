package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.utils.Command;

import java.util.function.Supplier;

/**
 * 事件类型: each type names the tracker that builds its data and the name its rows are stored
 * under. User-set and OAID events have no event name.
 */
public enum TrackEventType {
    TRACK_EVENT_TYPE_APPLICATION_INSTALL(Command.TRACK_EVENT_NAME_APP_INSTALL, TrackerEventAppInstall::new),
    TRACK_EVENT_TYPE_APPLICATION_START(Command.TRACK_EVENT_NAME_APP_START, TrackerEventAppStart::new),
    TRACK_EVENT_TYPE_APPLICATION_QUIT(Command.TRACK_EVENT_NAME_APP_END, TrackerEventAppEnd::new),
    TRACK_EVENT_TYPE_APPLICATION_REGISTER(Command.TRACK_EVENT_NAME_APP_REGISTER, TrackerEventAppRegister::new),
    TRACK_EVENT_TYPE_APPLICATION_LOGIN(Command.TRACK_EVENT_NAME_APP_LOGIN, TrackerEventAppLogin::new),
    TRACK_EVENT_TYPE_APPLICATION_ORDER(Command.TRACK_EVENT_NAME_APP_ORDER, TrackerEventAppOrder::new),
    TRACK_EVENT_TYPE_APPLICATION_PURCHASE(Command.TRACK_EVENT_NAME_APP_PURCHASE, TrackerEventAppPurchase::new),
    TRACK_EVENT_TYPE_APPLICATION_IMPRESSION(Command.TRACK_EVENT_NAME_APP_IMPRESSION, TrackerEventAppImpression::new),
    TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN(Command.TRACK_EVENT_NAME_APP_VIEW_SCREEN, TrackerEventAppViewScreen::new),
    TRACK_EVENT_TYPE_APPLICATION_CLICK(Command.TRACK_EVENT_NAME_APPLICATION_CLICK, TrackerEventApplicationClick::new),
    TRACK_EVENT_TYPE_CUSTOM_EVENT(Command.TRACK_EVENT_NAME_CUSTOM_EVENT, TrackerEventCustomEvent::new),
    TRACK_EVENT_TYPE_TIMER_EVENT(Command.TRACK_EVENT_NAME_TIMER_EVENT, TrackerEventTimerEvent::new),
    TRACK_EVENT_TYPE_USER_SET("", TrackerEventUserSetEvent::new),
    TRACK_EVENT_TYPE_DELETE(Command.TRACK_EVENT_NAME_DELETE, TrackerEventDelete::new),
    TRACK_EVENT_TYPE_DIVERSION_SERVICE(Command.TRACK_EVENT_NAME_DIVERSION_SERVICE, TrackerEventDiversionService::new),
    TRACK_EVENT_TYPE_SDK_RECORD(Command.TRACK_EVENT_NAME_SESDK_RECORD_LOG, TrackerEventSDKRecord::new),
    TRACK_EVENT_TYPE_APPLICATION_START_SINGLE(Command.TRACK_EVENT_NAME_APPLICATION_START_SINGLE, TrackerEventApplicationStartSingle::new),
    TRACK_EVENT_TYPE_GET_OAID_EVENT("", TrackerEventGetOaid::new),
    TRACK_EVENT_TYPE_ABTESTING_SHUNT(Command.TRACK_EVENT_NAME_ABTESTING_SHUNT, 2),
    TRACK_EVENT_TYPE_AD_CLICK(Command.TRACK_EVENT_NAME_APP_CLICK, 3),
    TRACK_EVENT_TYPE_APP_ATTR(Command.TRACK_EVENT_NAME_APP_ATTR, 3);

    private final String trackEventName;
    /**
     * Trackers are made on demand: their static fields read these constants, so building them
     * while this enum initialises would leave those fields null.
     */
    private final Supplier<BaseTracker> tracker;

    TrackEventType(String trackEventName, Supplier<BaseTracker> tracker) {
        this.trackEventName = trackEventName;
        this.tracker = tracker;
    }

    /**
     * A preset event whose data is only its predefined data, sent with this _event_type.
     */
    TrackEventType(String trackEventName, int eventType) {
        this.trackEventName = trackEventName;
        this.tracker = () -> new TrackerEventPresetEvent(this, eventType);
    }

    public BaseTracker getTracker() {
        return tracker.get();
    }

    public String getTrackEventName() {
        return trackEventName;
    }
}
