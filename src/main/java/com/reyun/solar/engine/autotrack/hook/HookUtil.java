/*
 * Wraps the listeners already attached to a view tree and builds application-click events for
 * single views. delegateViewsOnClickListener walks the tree depth-first and replaces each non-null
 * listener it finds with a matching Wrapper type. Where Android offers no getter for a listener,
 * the helper methods read it from the framework's private fields by reflection. The instanceof
 * checks against each wrapper type keep a repeated walk from wrapping the same listener twice.
 * trackAppClick unwraps a view's context to its Activity, checks the AutoTrackManager switches and
 * ignore lists, then hands a TrackEvent to SolarEngineManager.
 */
package com.reyun.solar.engine.autotrack.hook;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.reyun.solar.engine.R;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.autotrack.AutoTrackManager;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.tracker.TrackEventType;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.store.RecordEventUtil;
import com.reyun.solar.engine.utils.store.ViewUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class HookUtil {

    /**
     * Used both as the Log tag and as the source name passed to RecordEventUtil, so local logs and
     * recorded warnings share one label.
     */
    private static final String TAG = "SELog.HookUtil";

    /**
     * With true it returns the window's decor view, which includes the window decoration. With
     * false it returns the android.R.id.content frame that holds only the layout set by the
     * Activity.
     */
    public static ViewGroup getRootViewFromActivity(Activity activity, boolean isOnlyDecorView){
        ViewGroup rootView = null;
        if (isOnlyDecorView){
            rootView = (ViewGroup) activity.getWindow().getDecorView();
        }else {
            rootView = activity.findViewById(android.R.id.content);
        }
        return rootView;
    }

    /**
     * Both inputs must be non-null, or the call returns before doing anything. The context is only
     * checked and passed down the recursion. A listener that is null is left as it is, since there
     * is nothing to wrap.
     */
    public static void delegateViewsOnClickListener(final Context context, final View view) {
        if (Objects.isNull(context) || Objects.isNull(view))return;
        // The else-if order matters. ExpandableListView is a ListView subclass, so it must be
        // matched before the ListView/GridView branch, or its item-click listener would be wrapped
        // instead of its child and group listeners.
        if (view instanceof AdapterView){
            // A Spinner reports selection rather than item clicks, so its OnItemSelectedListener
            // is the one wrapped.
            if (view instanceof Spinner){
                Spinner spinner = (Spinner) view;
                AdapterView.OnItemSelectedListener onItemSelectedListener = spinner.getOnItemSelectedListener();
                if (Objects.isNotNull(onItemSelectedListener)&&!(onItemSelectedListener instanceof WrapperAdapterViewOnItemSelectedListener)){
                    spinner.setOnItemSelectedListener(new WrapperAdapterViewOnItemSelectedListener(onItemSelectedListener));
                }
            }else if(view instanceof ExpandableListView){
                // ExpandableListView has no public getters for these listeners, so its private
                // fields are read. Any failure is logged and recorded, leaving the view as it was.
                // The child listener is handled first, so it stays wrapped even if reading the
                // group field then fails.
                try {
                    Class<?> clazz = Class.forName("android.widget.ExpandableListView");
                    Field mOnChildClickListener = clazz.getDeclaredField("mOnChildClickListener");
                    if (!mOnChildClickListener.isAccessible()) mOnChildClickListener.setAccessible(true);
                    ExpandableListView.OnChildClickListener childClickListener = (ExpandableListView.OnChildClickListener) mOnChildClickListener.get(view);
                    if (Objects.isNotNull(childClickListener)&&!(childClickListener instanceof WrapperOnChildClickListener)){
                        ((ExpandableListView) view).setOnChildClickListener(new WrapperOnChildClickListener(childClickListener));
                    }
                    Field mOnGroupClickListener = clazz.getDeclaredField("mOnGroupClickListener");
                    if (!mOnGroupClickListener.isAccessible()) mOnGroupClickListener.setAccessible(true);
                    ExpandableListView.OnGroupClickListener groupClickListener = (ExpandableListView.OnGroupClickListener) mOnGroupClickListener.get(view);
                    if (Objects.isNotNull(groupClickListener)&&!(groupClickListener instanceof WrapperOnGroupClickListener)){
                        ((ExpandableListView) view).setOnGroupClickListener(new WrapperOnGroupClickListener(groupClickListener));
                    }
                } catch (Exception e) {
                    Log.w(TAG, e.toString());
                    RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "delegateViewsOnClickListener()", 0);
                }
            }else if(view instanceof ListView||view instanceof GridView) {
                // Only ListView and GridView get item-click wrapping here; any other AdapterView
                // subclass gets no wrapper of its own, though its children are still walked below.
                AdapterView adapterView = (AdapterView) view;
                AdapterView.OnItemClickListener onItemClickListener = adapterView.getOnItemClickListener();
                if (Objects.isNotNull(onItemClickListener)&&!(onItemClickListener instanceof WrapperAdapterViewOnItemClick)){
                    adapterView.setOnItemClickListener(new WrapperAdapterViewOnItemClick(onItemClickListener));
                }
            }
        }else {
            // For ordinary views the click listener is wrapped first. A null return means either
            // no listener is set or the reflection failed.
            View.OnClickListener onClickListener = getOnClickListener(view);
            if (Objects.isNotNull(onClickListener)&&!(onClickListener instanceof WrapperOnClickListener)){
                view.setOnClickListener(new WrapperOnClickListener(onClickListener));
            }else{
                // Checked, rating and seek listeners are looked at only when no click wrapping
                // happened in this pass. For example, a CheckBox with both a click and a
                // checked-change listener gets only its click listener wrapped on the first walk.
                // On a second walk the click listener is already a WrapperOnClickListener, so the
                // checked-change listener is wrapped then.
                if (view instanceof CompoundButton){
                    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = getOnCheckedChangeListener(view);
                    if (Objects.isNotNull(onCheckedChangeListener)&&!(onCheckedChangeListener instanceof WrapperOnCheckedChangeListener)){
                        ((CompoundButton) view).setOnCheckedChangeListener(new WrapperOnCheckedChangeListener(onCheckedChangeListener));
                    }
                }else if (view instanceof RadioGroup){
                    RadioGroup.OnCheckedChangeListener checkedChangeListener = getRadioGroupOnCheckedChangeListener(view);
                    if (Objects.isNotNull(checkedChangeListener)&&!(checkedChangeListener instanceof WrapperRadioGroupOnCheckedChangeListener)){
                        ((RadioGroup) view).setOnCheckedChangeListener(new WrapperRadioGroupOnCheckedChangeListener(checkedChangeListener));
                    }
                }else if (view instanceof RatingBar){
                    // RatingBar exposes a public getter, so no reflection is needed for it.
                    RatingBar ratingBar = (RatingBar) view;
                    RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = ratingBar.getOnRatingBarChangeListener();
                    if (Objects.isNotNull(onRatingBarChangeListener)&&!(onRatingBarChangeListener instanceof WrapperOnRatingBarChangeListener)){
                        ratingBar.setOnRatingBarChangeListener(new WrapperOnRatingBarChangeListener(onRatingBarChangeListener));
                    }
                }else if (view instanceof SeekBar){
                    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = getOnSeekBarChangeListener(view);
                    if (Objects.isNotNull(onSeekBarChangeListener)&&!(onSeekBarChangeListener instanceof WrapperOnSeekBarChangeListener)){
                        ((SeekBar) view).setOnSeekBarChangeListener(new WrapperOnSeekBarChangeListener(onSeekBarChangeListener));
                    }
                }
            }
        }
        // Children are walked after the view itself, so the whole subtree is covered. For an
        // AdapterView only the child views currently attached are visited.
        if (view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            if (childCount>0){
                for (int i = 0; i < childCount; i++) {
                    delegateViewsOnClickListener(context, viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * hasOnClickListeners lets a view without a click listener return null without any reflection.
     * Any of the listed reflection failures is logged and also gives null, so callers cannot tell
     * "none set" from "could not read".
     */
    private static View.OnClickListener getOnClickListener(View view) {
        if (view.hasOnClickListeners()){
            try {
                // The click listener is kept in the hidden View.ListenerInfo object
                Class<?> viewClazz = Class.forName("android.view.View");
                Method getListenerInfo = viewClazz.getDeclaredMethod("getListenerInfo");
                if (!getListenerInfo.isAccessible())getListenerInfo.setAccessible(true);
                Object listenerInfo = getListenerInfo.invoke(view);
                Class<?> listenerInfoClazz = Class.forName("android.view.View$ListenerInfo");
                Field mOnClickListener = listenerInfoClazz.getDeclaredField("mOnClickListener");
                if (!mOnClickListener.isAccessible()) mOnClickListener.setAccessible(true);
                return (View.OnClickListener) mOnClickListener.get(listenerInfo);
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | NoSuchFieldException e) {
                RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "getOnClickListener()", 0);
                Log.w(TAG, e.toString());
            }
        }
        return null;
    }

    /**
     * The field is declared on CompoundButton, so getDeclaredField on that class also reads it
     * from subclasses passed in as the view. Each of the three failures is logged the same way and
     * gives null.
     */
    private static CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener(View view) {
        try {
            Class<?> clazz = Class.forName("android.widget.CompoundButton");
            Field mOnCheckedChangeListener = clazz.getDeclaredField("mOnCheckedChangeListener");
            if (!mOnCheckedChangeListener.isAccessible()) mOnCheckedChangeListener.setAccessible(true);
            return (CompoundButton.OnCheckedChangeListener) mOnCheckedChangeListener.get(view);
        } catch (ClassNotFoundException e) {
            RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "getOnCheckedChangeListener()", 0);
            Log.w(TAG, e.toString());
        } catch (NoSuchFieldException e) {
            RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "getOnCheckedChangeListener()", 0);
            Log.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "getOnCheckedChangeListener()", 0);
            Log.w(TAG, e.toString());
        }
        return null;
    }

    /**
     * Reads SeekBar's private listener field because SeekBar has no getter for it. Failures are
     * logged and give null, which the caller treats as "nothing to wrap".
     */
    private static SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener(View view) {
        try {
            Class<?> clazz = Class.forName("android.widget.SeekBar");
            Field mOnSeekBarChangeListener = clazz.getDeclaredField("mOnSeekBarChangeListener");
            if (!mOnSeekBarChangeListener.isAccessible()) mOnSeekBarChangeListener.setAccessible(true);
            return (SeekBar.OnSeekBarChangeListener) mOnSeekBarChangeListener.get(view);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "getOnSeekBarChangeListener()", 0);
            Log.w(TAG, e.toString());
        }
        return null;
    }

    /**
     * RadioGroup's checked-change listener has a different type from CompoundButton's, so it needs
     * its own lookup on RadioGroup's field. Failures give null.
     */
    private static RadioGroup.OnCheckedChangeListener getRadioGroupOnCheckedChangeListener(View view) {
        try {
            Class<?> clazz = Class.forName("android.widget.RadioGroup");
            Field mOnCheckedChangeListener = clazz.getDeclaredField("mOnCheckedChangeListener");
            if (!mOnCheckedChangeListener.isAccessible()) mOnCheckedChangeListener.setAccessible(true);
            return (RadioGroup.OnCheckedChangeListener) mOnCheckedChangeListener.get(view);
        } catch (ClassNotFoundException e) {
            RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "getRadioGroupOnCheckedChangeListener()", 0);
            Log.w(TAG, e.toString());
        } catch (NoSuchFieldException e) {
            RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "getRadioGroupOnCheckedChangeListener()", 0);
            Log.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "getRadioGroupOnCheckedChangeListener()", 0);
            Log.w(TAG, e.toString());
        }
        return null;
    }

    /**
     * The method returns quietly at the first failed check, so a skipped click leaves no log. The
     * Activity must be found before the ignore check, because isActivityIgnored works on the
     * Activity.
     */
    public static void trackAppClick(View view){
        if (Objects.isNull(view))return;
        Context viewContext = view.getContext();
        // A themed or compat wrapper around the Activity is unwrapped to it; a view whose context
        // holds no Activity produces no event.
        while (viewContext instanceof ContextWrapper && !(viewContext instanceof Activity)) {
            viewContext = ((ContextWrapper) viewContext).getBaseContext();
        }
        Activity activity = viewContext instanceof Activity ? (Activity) viewContext : null;
        if (Objects.isNull(activity))return;
        // The per-Activity, global, click-type, per-view and per-view-class checks all have to
        // pass before any properties are built.
        if (AutoTrackManager.getInstance().isActivityIgnored(activity))return;
        if (!AutoTrackManager.getInstance().isEnableAutoTrack())return;
        if (!AutoTrackManager.getInstance().isAutoTrackAppClick())return;
        if (AutoTrackManager.getInstance().isViewIgnored(view)) return;
        if (AutoTrackManager.getInstance().isViewTypeIgnored(view.getClass())) return;
        // This optional properties tag is read outside the try block and may be null. It is passed
        // to the event alongside the built properties.
        JSONObject viewProperties = (JSONObject) view.getTag(R.id.solar_engine_tag_view_properties);
        JSONObject properties = null;
        try {
            properties = new JSONObject();
            // An element id set as a tag takes priority. When it is present the derived id,
            // content and type are all skipped, so the event carries only _element_id.
            String elementId = (String) view.getTag(R.id.solar_engine_tag_view_id);
            if (Objects.isNotEmpty(elementId)) {
                properties.put("_element_id", elementId);
            } else {
                // Without a tag, the id, content and type are derived from the view by ViewUtil.
                // Each one is added only when non-empty, so a view with no id and no text can
                // produce an empty properties object.
                elementId = ViewUtil.getViewId(view);
                if (!Objects.isEmpty(elementId)) {
                    properties.put("_element_id", elementId);
                }
                Pair<String, String> contentAndType = ViewUtil.getViewContentAndType(view);
                String content = contentAndType.first;
                if (!Objects.isEmpty(content)) {
                    properties.put("_element_content", content);
                }
                String type = contentAndType.second;
                if (!Objects.isEmpty(type)) {
                    properties.put("_element_type", type);
                }
            }
        } catch (Exception e) {
            // A failure is recorded but not rethrown. The event is still sent with whatever keys
            // were put before the failure.
            RecordEventUtil.composeRecordLogEvent(Log.WARN, e.toString(), null, TAG, "trackAppClick()", 0);
        }
        // The event name is an empty string and the type marks it as an application click. The
        // properties object is created first in the try block, so in practice it is never null
        // here.
        SolarEngineManager.getInstance().track(new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_APPLICATION_CLICK, "", null, properties, viewProperties));
    }
}
