/*
 * Moves tracked events off the caller's thread onto one dedicated HandlerThread and runs each
 * event through two stages there. trackEvent posts a track message; the handler passes the event
 * to a TrackerWrapper built from the event type's tracker, then posts the result back to itself as
 * a report message, which goes to a single ReporterWrapper. Both stages share one Looper, so
 * events are handled strictly in posting order and never concurrently.
 */
package com.reyun.solar.engine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.reyun.solar.engine.reporter.ReporterWrapper;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.tracker.TrackEventType;
import com.reyun.solar.engine.tracker.TrackerWrapper;
import com.reyun.solar.engine.utils.Objects;

final class Director {

    private static final String TRACK_DIRECTOR_THREAD = "director_thread_track";

    private static final int MESSAGE_TRACK_EVENT = 0x000;
    private static final int MESSAGE_REPORT_EVENT = 0x001;

    private final Handler trackEventHandler;

    public Director() {
        final HandlerThread trackEventThread = new HandlerThread(TRACK_DIRECTOR_THREAD);
        trackEventThread.start();
        // The handler, and with it the ReporterWrapper, is built here, so Global's reporter type
        // must already be set when a Director is created.
        trackEventHandler = new DirectorTrackEventHandler(trackEventThread.getLooper());
    }

    public void trackEvent(final TrackEvent event) {
        if (Objects.isNotNull(event)) {
            trackEventHandler.obtainMessage(MESSAGE_TRACK_EVENT, event).sendToTarget();
        }
    }

    private static final class DirectorTrackEventHandler extends Handler {

        private final ReporterWrapper reporterWrapper = new ReporterWrapper(Global.getInstance().getReporterType().getReporter());

        public DirectorTrackEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {

            // Both message kinds pass through wrapTrackEvent; a null result or a null event type
            // ends handling silently, so nothing is tracked or reported for that message.
            final TrackEvent event = TrackEvent.wrapTrackEvent(msg.obj);
            if (Objects.isNull(event)) {
                return;
            }

            final TrackEventType type = event.getTrackEventType();
            if (Objects.isNull(type)) {
                return;
            }
            switch (msg.what) {
                case MESSAGE_TRACK_EVENT:
                    final TrackerWrapper trackerWrapper = new TrackerWrapper(type.getTracker());
                    obtainMessage(MESSAGE_REPORT_EVENT, trackerWrapper.trackEvent(event)).sendToTarget();

                    break;
                case MESSAGE_REPORT_EVENT:
                    if (Objects.isNull(reporterWrapper)) {
                        break;
                    }
                    reporterWrapper.reportEvent(event);
                default:
                    break;
            }
        }
    }
}
