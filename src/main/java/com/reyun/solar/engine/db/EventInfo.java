package com.reyun.solar.engine.db;

/**
 * 事件表/日志表的一行. state: 0 new, 1 sending, 2 sent, 3 failed or offline (sent again later).
 */
public class EventInfo {
    public String eventData;
    public String eventId;
    /**
     * When the event was tracked.
     */
    public long ts;
    /**
     * When the row was stored.
     */
    public long tms;
    public int state;
    public String trackEventName;
    /**
     * 100 for the install event, 101 for the others; lower values are sent first.
     */
    public int importanceLevel;

    public EventInfo() {
    }

    public EventInfo(String eventData, String eventId, int state, long tms, long ts, String trackEventName, int importanceLevel) {
        this.eventData = eventData;
        this.eventId = eventId;
        this.state = state;
        this.tms = tms;
        this.ts = ts;
        this.trackEventName = trackEventName;
        this.importanceLevel = importanceLevel;
    }
}
