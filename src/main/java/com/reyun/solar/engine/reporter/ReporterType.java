package com.reyun.solar.engine.reporter;

import com.reyun.solar.engine.net.api.BaseApi;
import com.reyun.solar.engine.net.api.ReportService;

/**
 * 上报方式: the service that stores and sends the events.
 */
public enum ReporterType {
    REPORTER_TYPE_DEFAULT;

    public BaseApi getReporter() {
        return ReportService.getInstance();
    }
}
