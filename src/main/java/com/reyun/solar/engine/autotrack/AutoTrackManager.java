/*
 * One shared store of auto-collection settings: a master switch, page-view and click switches,
 * sets of ignored activity classes and view types, and view tags for id, properties and opt-out.
 * The switches are volatile and the sets copy-on-write, so any thread can change them and later
 * checks see the change without locking. None of the checks here combines the master switch with
 * the per-kind switches.
 */
package com.reyun.solar.engine.autotrack;

import android.app.Activity;
import android.view.View;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.R;
import com.reyun.solar.engine.utils.Objects;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * 自动采集的开关、忽略的页面和忽略的 View 类型
 */
public final class AutoTrackManager {

    private static final String TAG = "SELog.AutoTrackManager";

    // 总开关(API)，默认打开；页面浏览和点击需通过配置或 API 单独打开
    private volatile boolean enableAutoTrack = true;
    /**
     * The setEnable, enable and disable methods all write these two fields, and the last call
     * wins.
     */
    private volatile boolean autoTrackAppViewScreen;
    private volatile boolean autoTrackAppClick;

    /**
     * Activities are matched by exact class, so a subclass of an ignored activity is not ignored
     * by this set, unlike view types.
     */
    private final Set<Class<?>> ignoredActivities = new CopyOnWriteArraySet<>();
    private final Set<Class<?>> ignoredViewTypes = new CopyOnWriteArraySet<>();

    private static final class ClassHolder {

        private static final AutoTrackManager INSTANCE = new AutoTrackManager();
    }

    public static AutoTrackManager getInstance() {
        return ClassHolder.INSTANCE;
    }

    private AutoTrackManager() {
    }

    public void setEnableAutoTrackAppViewScreen(boolean enable) {
        autoTrackAppViewScreen = enable;
    }

    public void setEnableAutoTrackAppClick(boolean enable) {
        autoTrackAppClick = enable;
    }

    public void enableAutoTrack() {
        enableAutoTrack = true;
    }

    public void disableAutoTrack() {
        enableAutoTrack = false;
    }

    public void enableAutoTrackAppClick() {
        autoTrackAppClick = true;
    }

    public void disableAutoTrackAppClick() {
        autoTrackAppClick = false;
    }

    public void enableAutoTrackApViewScreen() {
        autoTrackAppViewScreen = true;
    }

    public void disableAutoTrackApViewScreen() {
        autoTrackAppViewScreen = false;
    }

    public boolean isEnableAutoTrack() {
        return enableAutoTrack;
    }

    public boolean isAutoTrackAppViewScreen() {
        return autoTrackAppViewScreen;
    }

    public boolean isAutoTrackAppClick() {
        return autoTrackAppClick;
    }

    public void ignoreAutoTrackActivity(Class<?> activity) {
        ignoredActivities.add(activity);
    }

    public void restoreAutoTrackActivity(Class<?> activity) {
        ignoredActivities.remove(activity);
    }

    public void ignoreAutoTrackActivities(List<Class<?>> activities) {
        // A null list is skipped, and an empty one changes nothing.
        if (Objects.isNull(activities)) return;
        for (Class<?> activity : activities) {
            ignoreAutoTrackActivity(activity);
        }
    }

    public void restoreAutoTrackActivities(List<Class<?>> activities) {
        if (Objects.isNull(activities)) return;
        for (Class<?> activity : activities) {
            restoreAutoTrackActivity(activity);
        }
    }

    /**
     * 忽略该类型及其子类的 View，例如忽略 Button 也忽略 CheckBox
     */
    public void ignoreViewType(Class viewType) {
        if (Objects.isNull(viewType)) return;
        // Adding a type twice keeps one entry, so a single restoreViewType call undoes it.
        ignoredViewTypes.add(viewType);
    }

    public void restoreViewType(Class viewType) {
        // This does not undo an ignored superclass: with Button ignored, restoring CheckBox leaves
        // CheckBox ignored.
        ignoredViewTypes.remove(viewType);
    }

    public void setViewId(View view, String viewId) {
        if (Objects.isNull(view)) {
            Global.getInstance().getLogger().logWarn(TAG, "setViewId: view can not be null");
            return;
        }
        // Kept as a tag under the SDK's key; a null viewId leaves that tag null.
        view.setTag(R.id.solar_engine_tag_view_id, viewId);
    }

    public void setViewProperties(View view, JSONObject properties) {
        if (Objects.isNull(view)) {
            Global.getInstance().getLogger().logWarn(TAG, "setViewProperties: view can not be null");
            return;
        }
        // The JSONObject is held by reference, so later edits to it show in the tag.
        view.setTag(R.id.solar_engine_tag_view_properties, properties);
    }

    public boolean isActivityIgnored(Activity activity) {
        // activity must not be null; it is ignored if its exact class was registered or if the
        // class carries the annotation.
        return ignoredActivities.contains(activity.getClass())
                || activity.getClass().isAnnotationPresent(SolarEngineIgnoreTrackAppViewScreenAndAppClick.class);
    }

    /**
     * 单个 View 通过 tag solar_engine_tag_ignore_view 设为 true 来忽略
     */
    public boolean isViewIgnored(View view) {
        // Only Boolean TRUE counts; a view with no tag, or with the string true, is not ignored.
        return Boolean.TRUE.equals(view.getTag(R.id.solar_engine_tag_ignore_view));
    }

    public boolean isViewTypeIgnored(Class<? extends View> viewType) {
        for (Class<?> ignored : ignoredViewTypes) {
            // True when an ignored type is viewType itself or a supertype of it, so ignoring View
            // matches every view.
            if (ignored.isAssignableFrom(viewType)) {
                return true;
            }
        }
        return false;
    }
}
