/*
 * Forwards the type query and each event to the wrapped tracker and logs every event it receives.
 * A null wrapped tracker makes both calls return null.
 */
package com.reyun.solar.engine.tracker;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;

/**
 * TrackerWrapper 控制Tracker的分发
 */
public final class TrackerWrapper extends BaseTracker {
	private static final String TAG = "SELog." + TrackerWrapper.class.getSimpleName();
    
	private final BaseTracker baseTracker;

	/**
	 * 构造器
	 * @param baseTracker 被包装的跟踪器
	 */
	public TrackerWrapper(BaseTracker baseTracker) {
		this.baseTracker = baseTracker;
	}

	@Override
	public TrackEventType getTrackEventType() {
		if(Objects.isNotNull(baseTracker)){
			return baseTracker.getTrackEventType();
		}
		return null;
	}

	/**
	 * 跟踪事件
	 * @param trackEvent 跟踪事件，为null时返回null
	 */
	@Override
	public TrackEvent trackEvent(TrackEvent trackEvent) {
		// Both the event and the wrapped tracker must be non-null; if either is null, nothing is
		// logged and null is returned.
		if (Objects.isNotNull(trackEvent) && Objects.isNotNull(baseTracker)) {
			Global.getInstance().getLogger().logDebug(TAG, "receive event: " + trackEvent.toString());
			return baseTracker.trackEvent(trackEvent);
		}
		return null;
	}
}
