/*
 * Turns Android activity lifecycle events into app start, app quit and page view events for the
 * SDK. It counts started activities and treats a resume 30 seconds or more after the last pause as
 * a new start with a new session. Once no activity is started it waits 30 seconds before reporting
 * quit, or reports quit at once when an activity is destroyed while none is started and quit is
 * not yet reported, unless it is recreated for a configuration change. On resume it also attaches
 * a layout listener that hooks view click listeners and, subject to the auto-track switches,
 * records a page view with title, name and referrer.
 */
package com.reyun.solar.engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.reyun.solar.engine.autotrack.AutoTrackInfoManager;
import com.reyun.solar.engine.autotrack.AutoTrackManager;
import com.reyun.solar.engine.autotrack.SolarEngineIgnoreTrackAppViewScreenAndAppClick;
import com.reyun.solar.engine.autotrack.SolarEngineScreenAutoTrack;
import com.reyun.solar.engine.autotrack.hook.HookUtil;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.tracker.TrackEventType;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.OsUtil;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.Util;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SolarEngineAppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "SELog.SolarEngineAppLifecycleCallbacks";

    /**
     * Hash codes of activities that are started and not yet stopped; an empty set means nothing is
     * visible. Because it is a set, two activities with the same hash code count once.
     */
    private final Set<Integer> activitySet = new HashSet<>();

    private TimingTask timingTask;

    /**
     * Only one listener is kept: each onActivityCreated replaces it, and resume and stop add or
     * remove whichever listener is current at that moment.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

    /**
     * Starts at 0, so the first resume after launch always counts as a new start, since the
     * current time minus 0 exceeds 30000.
     */
    private long lastPauseTime;

    // 后台停留达到30s视为新的启动，也是上报退出前的计时时长
    private static final long MILLIS_IN_FUTURE = 30000;

    private static final long COUNT_DOWN_INTERVAL = 1000;

    /**
     * Ticks are ignored; only the end of the full countdown matters, and at that point it tracks a
     * quit event.
     */
    private static final class TimingTask extends CountDownTimer {

        // Set once quit is tracked, so a later destroy does not track it again.
        private boolean finished;

        public TimingTask(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            finished = true;
            SolarEngineManager.getInstance().track(new TrackEvent(
                    TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT, "", null, null, null));
        }
    }

    @Override
    public void onActivityCreated(Activity activity,
                                  Bundle bundle) {
        if (Objects.isNull(activity)) {
            return;
        }
        // Captured by the listener, so every later layout pass re-runs the click delegation on
        // this same root view.
        final ViewGroup rootView = HookUtil.getRootViewFromActivity(activity, true);

        onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Objects.isNotNull(rootView)) {
                    HookUtil.delegateViewsOnClickListener(activity, rootView);
                }
            }
        };
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (Objects.isNull(activity)) {
            return;
        }
        addActivity(activity);
        // Back in front: a pending quit countdown is cancelled.
        if (Objects.isNotNull(timingTask)) {
            timingTask.cancel();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (Objects.isNull(activity)) {
            return;
        }
        // 冷热启动区分
        if (System.currentTimeMillis() - lastPauseTime >= MILLIS_IN_FUTURE) {
            // Example: paused at 100000 ms and resumed at 125000 ms gives 25000, below 30000, so
            // there is no new start; resumed at 131000 ms gives 31000, which brings a new session
            // id, a new start time and a start event.
            Global.getInstance().setSessionId(OsUtil.getSessionId());
            Global.getInstance().setStartTime(System.currentTimeMillis());
            SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_START,
                    "", null, null, null));
        }

        ViewGroup rootViewFromActivity = HookUtil.getRootViewFromActivity(activity, true);
        if (Objects.isNotNull(rootViewFromActivity)) {
            if (Objects.isNotNull(onGlobalLayoutListener)) {
                rootViewFromActivity.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
            }
        }

        trackAppViewScreen(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.lastPauseTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (Objects.isNull(activity)) {
            return;
        }
        ViewGroup rootViewFromActivity = HookUtil.getRootViewFromActivity(activity, true);
        if (Objects.isNotNull(rootViewFromActivity)) {
            if (Objects.isNotNull(onGlobalLayoutListener)) {
                rootViewFromActivity.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
        }
        removeActivity(activity);
        // Fires only when the last started activity stops. The new TimingTask reports quit after
        // 30 seconds unless an activity starts again before then, which cancels it.
        if (activitySet.size() <= 0) {
            // 所有页面都不可见时开始计时，计时结束上报退出
            timingTask = new TimingTask(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
            timingTask.start();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // When no started activities remain, any pending countdown is cancelled and quit is
        // tracked right away instead of after 30 seconds, unless the countdown already tracked it.
        // An activity recreated for a configuration change, such as a rotation, is no exit.
        if (activitySet.size() <= 0 && !activity.isChangingConfigurations()) {
            if (Objects.isNotNull(timingTask)) {
                timingTask.cancel();
            }
            // 取消计时并立即上报退出
            if (Objects.isNull(timingTask) || !timingTask.finished) {
                SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT,
                        "", null, null, null));
            }
        }
    }

    private void addActivity(Activity activity) {
        activitySet.add(activity.hashCode());
    }

    private void removeActivity(Activity activity) {
        activitySet.remove(activity.hashCode());
    }

    /**
     * 统计app页面访问，以及采集页面相关的属性
     */
    private void trackAppViewScreen(Activity activity) {
        // The gates run in this order: null activity, SDK not initialized, auto-track off,
        // page-view tracking off, activity in the ignore list, then the ignore annotation. Any hit
        // returns without tracking.
        if (Objects.isNull(activity)) {
            return;
        }

        if (!SolarEngineManager.getInstance().isInit) {
            return;
        }
        // 公共方法开关(API)
        if (!AutoTrackManager.getInstance().isEnableAutoTrack()) {
            return;
        }
        // 页面浏览采集
        if (!AutoTrackManager.getInstance().isAutoTrackAppViewScreen()) {
            return;
        }
        // 忽略页面(静态)
        if (AutoTrackManager.getInstance().isActivityIgnored(activity)) {
            return;
        }
        // 忽略页面(注解)
        if (Objects.isNotNull(activity.getClass().getAnnotation(SolarEngineIgnoreTrackAppViewScreenAndAppClick.class))) {
            return;
        }

        JSONObject properties = null;

        JSONObject screenProperties = null;

        try {

            properties = new JSONObject();

            String screenTitle = Util.getActivityTitle(activity);

            if (!Objects.isEmpty(screenTitle)) {
                properties.put("_page_title", screenTitle);
            }

            String screenActivity = activity.getClass().getCanonicalName();

            if (!Objects.isEmpty(screenActivity)) {

                properties.put("_page_name", screenActivity);
            }

            // The previous page's title is read before this page's title is stored, which makes it
            // the referrer; swapping these steps would make each page its own referrer.
            String lastScreenTitle = AutoTrackInfoManager.getInstance().getLastTitle();
            if (Objects.isNotEmpty(lastScreenTitle)) {
                properties.put("_referrer_title", lastScreenTitle);
            }
            AutoTrackInfoManager.getInstance().setLastTitle(screenTitle);

            String lastScreenUrl = AutoTrackInfoManager.getInstance().getLastUrl();
            if (Objects.isNotEmpty(lastScreenUrl)) {

                properties.put("_referrer_name", lastScreenUrl);
            }

            // Defaults to an empty string, so a page that does not implement
            // SolarEngineScreenAutoTrack still overwrites the last URL with an empty value.
            String screenUrl = "";
            if (activity instanceof SolarEngineScreenAutoTrack) {

                SolarEngineScreenAutoTrack screenAutoTrack = (SolarEngineScreenAutoTrack) activity;
                screenUrl = screenAutoTrack.getScreenUrl();
                screenProperties = screenAutoTrack.getScreenAutoTrackProperties();
            }

            AutoTrackInfoManager.getInstance().setLastUrl(screenUrl);

        } catch (JSONException e) {
            RecordEventUtil.composeRecordLogEvent(1, e.toString(), null, TAG,
                    "trackAppViewScreen()", 0);

            Global.getInstance().getLogger().logError(e);
        }

        SolarEngineManager.getInstance().track(new TrackEvent(
                TrackEventType.TRACK_EVENT_TYPE_APPLICATION_APP_VIEW_SCREEN, "", null, properties, screenProperties));
    }
}
