package com.reyun.solar.engine.utils.store;

import com.reyun.solar.engine.db.EventInfo;

import java.util.List;

public final class DataUtil {

    private DataUtil() {
    }

    /**
     * The events' ids as quoted SQL literals joined by ",", for "eventId in (...)"; "" for none.
     */
    public static String getRawQueryArgs(List<EventInfo> list) {
        StringBuilder args = new StringBuilder();
        for (EventInfo eventInfo : list) {
            if (args.length() > 0) {
                args.append(",");
            }
            args.append("'").append(eventInfo.eventId.replace("'", "''")).append("'");
        }
        return args.toString();
    }
}
