package com.reyun.solar.engine.utils.store;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.PresetEventManager;
import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.db.EventInfo;
import com.reyun.solar.engine.infos.PresetEventType;
import com.reyun.solar.engine.region.lib.SolarEngineRegionPluginManager;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.tracker.TrackEventType;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackEventUtil {
    private static final String TAG = "SELog.TrackEventUtil";

    private TrackEventUtil() {
    }


    public static void composeEventData(JSONObject eventData, TrackEvent trackEvent) {
        try {
            final int packageType = SolarEngineRegionPluginManager.getPackageType();

            // SDK-internal events are reported under the SDK's own app key
            if (trackEvent.getTrackEventType() == TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT && trackEvent.getCustomEventName().equals("sdkRCRequestCost")) {
                eventData.put("_appkey", packageType == 1 ? "INTERNAL_APP_KEY_A" : "INTERNAL_APP_KEY_B");
            } else if (trackEvent.getTrackEventType() == TrackEventType.TRACK_EVENT_TYPE_DELETE && trackEvent.getCustomEventName().equals("_delete")) {
                eventData.put("_appkey", packageType == 1 ? "INTERNAL_APP_KEY_A" : "INTERNAL_APP_KEY_B");
            } else {
                eventData.put("_appkey", Global.getInstance().getAppKey());
            }

            eventData.put("_source_type", "sdk");
            eventData.put("_account_id", Global.getInstance().getUserInfo().getAccountID());
            eventData.put("_visitor_id", Global.getInstance().getUserInfo().getVisitorID().replace("\\u0001", ""));
            eventData.put("_session_id", Global.getInstance().getSessionId());
            eventData.put("_uuid", Global.getInstance().getDeviceInfo().getUUID());
            if (!Global.getInstance().getConfig().isGDPRArea()) {
                eventData.put("_gaid", SPUtils.getString("adid", ""));
                eventData.put("_imei", SPUtils.getString("imei", ""));
                eventData.put("_imei2", SPUtils.getString("imei2", ""));
                eventData.put("_android_id", SPUtils.getString("android_id"));
            }
            eventData.put("_oaid", SPUtils.getString("oaid", ""));
            eventData.put("_ua", SPUtils.getString("ua"));
            try {
                Map<Object, Object> map = OsUtil.getDistinctIdAndType();
                final String distinctId = (String) map.get("distinctId");
                final int distinctIdType = (Integer) map.get("distinctIdType");
                if (Objects.isNotEmpty(distinctId)) {
                    eventData.put("_distinct_id", distinctId.trim());
                    eventData.put("_distinct_id_type", distinctIdType);
                }
            } catch (Exception e) {
                RecordEventUtil.composeRecordLogEvent(5, e.toString(), trackEvent, TAG, "composeEventData()", 0);
                Global.getInstance().getLogger().logError(e);
            }
            if (trackEvent.getTrackEventType() == TrackEventType.TRACK_EVENT_TYPE_CUSTOM_EVENT && trackEvent.getCustomEventName().equals("sdkRCRequestCost")) {
                eventData.put("_tenant_id", "INTERNAL_TENANT_ID");
            } else {
                eventData.put("_tenant_id", Global.getInstance().getUserId());
            }
            eventData.put("_build_id", String.valueOf(Build.ID));
            eventData.put("_out", trackEvent.getTrackTime());
            eventData.put("_upt", OsUtil.getSystemStartupTime());
            eventData.put("_package_type", SolarEngineRegionPluginManager.getPackageType());
        } catch (JSONException e) {
            RecordEventUtil.composeRecordLogEvent(1, e.toString(), trackEvent, TAG, "composeEventData()", 0);
            Global.getInstance().getLogger().logError(e);
        }
    }


    public static void setProperties(JSONObject eventData, JSONObject properties) {
        JSONObject temp = new JSONObject();
        try {
            for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                String key = it.next();
                temp.put(key, properties.get(key));
            }
            eventData.put("properties", temp);
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }
    }

    public static void setUserCustomProperties(JSONObject eventData, JSONObject customProperties) {
        JSONObject temp = new JSONObject();

        try {
            for (Iterator<String> it = customProperties.keys(); it.hasNext(); ) {
                String key = it.next();
                temp.put(key, customProperties.get(key));
            }

            eventData.put("custom_properties", temp);
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }
    }

    public static JSONObject composeJson(JSONObject inlayPropertiesJson, JSONObject preDefinedPropertiesJson) {
        JSONObject properties = new JSONObject();

        try {
            if (Objects.isNull(inlayPropertiesJson) && Objects.isNull(preDefinedPropertiesJson)) {
                return null;
            }
            if (!Objects.isNull(inlayPropertiesJson)) {
                for (Iterator<String> it = inlayPropertiesJson.keys(); it.hasNext(); ) {
                    String key = it.next();
                    properties.put(key, inlayPropertiesJson.get(key));
                }
            }
            if (!Objects.isNull(preDefinedPropertiesJson)) {
                for (Iterator<String> it = preDefinedPropertiesJson.keys(); it.hasNext(); ) {
                    String key = it.next();
                    properties.put(key, preDefinedPropertiesJson.get(key));
                }
            }
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }

        return properties;
    }

    public static JSONObject getOriginalProperties(TrackEvent trackEvent) {
        Context context = Global.getInstance().getContext();
        JSONObject properties = new JSONObject();
        try {
            properties.put("_language", OsUtil.getLocalLanguage());
            properties.put("_time_zone", OsUtil.getTimeZone());
            properties.put("_log_count", trackEvent.getLogCount());
            properties.put("_manufacturer", SPUtils.getString("manufacturer"));
            properties.put("_platform", Command.Common.PLATFORM_ANDROID);
            properties.put("_os_version", SPUtils.getString("os_version"));
            properties.put("_screen_height", OsUtil.getHeight(context));
            properties.put("_screen_width", OsUtil.getWidth(context));
            properties.put("_density", OsUtil.getDensity(context));
            properties.put("_device_model", SPUtils.getString("device_modle"));
            properties.put("_device_type", OsUtil.isTablet(context) ? Command.Common.ANDROID_TABLET : Command.Common.ANDROID_PHONE);
            properties.put("_network_type", NetworkUtils.getNetworkConnectionState(context));

            properties.put("_app_version", OsUtil.getAppVersionString(context));
            properties.put("_app_version_code", String.valueOf(OsUtil.getAppVersionCode(context)));
            properties.put("_package_name", OsUtil.getPackageName(context));
            properties.put("_app_name", OsUtil.getAppName(context));
            String channel = Global.getInstance().getUserInfo().getChannel();
            if (Objects.isEmpty(channel)) {
                channel = OsUtil.getAppChannel(context, "UMENG_CHANNEL");
            }
            properties.put("_channel", channel);

            properties.put("_lib", Command.Common.LIBS_ANDROID);
            properties.put("_lib_version", "1.2.1.0");

            final String combinationId = SPUtils.getString("combination_id", "");
            if (!Objects.isEmpty(combinationId)) {
                properties.put("_combination_id", combinationId);
            }
            final String group_id_list = SPUtils.getString("group_id_list", "");
            if (!Objects.isEmpty(group_id_list)) {
                final JSONArray jsonArray = Util.string2Array(group_id_list);
                if (Objects.isNotNull(jsonArray)) {
                    properties.put("_group_id_list", jsonArray);
                }
            }

            final String experiments_group_id_list = SPUtils.getString("experiments_group_id_list", "");
            if (!Objects.isEmpty(experiments_group_id_list)) {
                final JSONArray jsonArray = Util.string2Array(experiments_group_id_list);
                if (Objects.isNotNull(jsonArray)) {
                    properties.put("_experiment_group_id_list", jsonArray);
                }
            }

            final TrackEventType trackEventType = trackEvent.getTrackEventType();
            if (trackEventType == TrackEventType.TRACK_EVENT_TYPE_TIMER_EVENT) {
                long duration = System.currentTimeMillis() - trackEvent.getTrackTime();
                properties.put("_duration", duration);
            } else if (trackEventType == TrackEventType.TRACK_EVENT_TYPE_APPLICATION_QUIT) {
                final long duration = System.currentTimeMillis() - Global.getInstance().getStartTime();
                properties.put("_duration", duration);
            }

            if (Global.getInstance().getConfig().isDebugModel()) {
                properties.put("_is_first_time", true);
                properties.put("_is_first_day", true);
            }

            if (trackEventType == TrackEventType.TRACK_EVENT_TYPE_APPLICATION_INSTALL && !Global.getInstance().getConfig().isDebugModel()) {
                String firstTime = SPUtils.getString("first_activation_time");
                properties.put("_is_first_time", Objects.isEmpty(firstTime));
                if (Objects.isEmpty(firstTime)) {
                    properties.put("_is_first_day", SPUtils.getBoolean("is_frist_day", true));
                } else {
                    try {
                        long beginTime = Long.parseLong(firstTime);
                        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                        boolean _is_first_day = dayFormat.format(trackEvent.getTrackTime()).equals(dayFormat.format(beginTime));
                        properties.put("_is_first_day", _is_first_day);
                    } catch (Exception e) {
                        properties.put("_is_first_day", SPUtils.getBoolean("is_frist_day", true));
                    }
                }
            } else if (!Global.getInstance().getConfig().isDebugModel()) {
                boolean _is_first_time = SPUtils.getBoolean(trackEvent.getCustomEventName(), true);
                properties.put("_is_first_time", _is_first_time);
                properties.put("_is_first_day", SPUtils.getBoolean("is_frist_day", true));
            }

            final RemoteConfig remoteConfig = Global.getInstance().getRemoteConfig();
            if (Objects.isNotNull(remoteConfig)) {
                final JSONObject _custom_id = remoteConfig.getCustomIDProperties();
                if (Objects.isNotNull(_custom_id)) {
                    properties.put("_custom_id", _custom_id);
                }

                final JSONObject _event_custom_id = remoteConfig.getCustomIDEventProperties();
                if (Objects.isNotNull(_event_custom_id)) {
                    properties.put("_event_custom_id", _event_custom_id);
                }

                final JSONObject _user_custom_id = remoteConfig.getCustomIDUserProperties();
                if (Objects.isNotNull(_user_custom_id)) {
                    properties.put("_user_custom_id", _user_custom_id);
                }
            }

        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }

        return properties;
    }

    public static void updateIsFirstTime(TrackEvent trackEvent) {
        boolean isFirstTime = SPUtils.getBoolean(trackEvent.getCustomEventName(), true);
        if (isFirstTime) {
            SPUtils.putBoolean(trackEvent.getCustomEventName(), false);
        }
    }

    public static void composePresetData(JSONObject properties, JSONObject propertiesJson) {
        if (Objects.isNull(properties)) {
            return;
        }
        try {
            Iterator<String> iterator = properties.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                propertiesJson.put(key, properties.get(key));
            }
        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }

    }

    public static void setId(EventInfo eventInfo) {
        try {
            final String oaid = SPUtils.getString("oaid", "");
            final String adid = SPUtils.getString("adid", "");

            JSONObject jsonObject = new JSONObject(eventInfo.eventData);
            if (Objects.isNotEmpty(oaid)) {
                jsonObject.put("_oaid", oaid);
            }
            if (Objects.isNotEmpty(adid) && !Global.getInstance().getConfig().isGDPRArea()) {
                jsonObject.put("_gaid", adid);
            }

            final String event_name = jsonObject.optString("_event_name");

            if (event_name.equals("_appInstall")) {
                JSONObject properties = jsonObject.optJSONObject("properties");
                if (Objects.isNotNull(properties)) {
                    final String install_referrer = SPUtils.getString("install_referrer", "");
                    if (Objects.isNotEmpty(install_referrer)) {

                        properties.put("_install_referrer", install_referrer);
                    }
                    final long referrer_click_timestamp_seconds = SPUtils.getLong("referrer_click_timestamp_seconds");
                    if (referrer_click_timestamp_seconds > 0) {
                        properties.put("_referrer_click_timestamp_seconds", referrer_click_timestamp_seconds);
                    }
                    final long install_begin_timestamp_seconds = SPUtils.getLong("install_begin_timestamp_seconds");
                    if (install_begin_timestamp_seconds > 0) {
                        properties.put("_install_begin_timestamp_seconds", install_begin_timestamp_seconds);
                    }
                    final long referrer_click_timestamp_server_seconds = SPUtils.getLong("referrer_click_timestamp_server_seconds");
                    if (referrer_click_timestamp_server_seconds > 0) {
                        properties.put("_referrer_click_timestamp_server_seconds", referrer_click_timestamp_server_seconds);
                    }
                    final long install_begin_timestamp_server_seconds = SPUtils.getLong("install_begin_timestamp_server_seconds");
                    if (install_begin_timestamp_server_seconds > 0) {
                        properties.put("_install_begin_timestamp_server_seconds", install_begin_timestamp_server_seconds);
                    }
                    final String install_version = SPUtils.getString("install_version", "");
                    if (Objects.isNotEmpty(install_version)) {
                        properties.put("_install_version", install_version);
                    }
                    if (Objects.isNotEmpty(install_version) || Objects.isNotEmpty(install_referrer)) {
                        properties.put("_google_play_instant", SPUtils.getBoolean("google_play_instant"));
                    }

                }
            }

            eventInfo.eventData = jsonObject.toString();

        } catch (JSONException e) {
            Global.getInstance().getLogger().logError(e);
        }
    }

    public static void setCustomProperties(JSONObject eventData, TrackEvent trackEvent) {
        JSONObject customProperties = new JSONObject();
        try {
            String userProperty = SPUtils.getString("se_user_property", "");
            JSONObject userPropertyJson;
            if (TextUtils.isEmpty(userProperty)) {
                userPropertyJson = new JSONObject();
            } else {
                userPropertyJson = new JSONObject(userProperty);
            }

            for (Iterator<String> iterator = userPropertyJson.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                customProperties.put(key, userPropertyJson.get(key));
            }
            switch (trackEvent.getTrackEventType()) {
                case TRACK_EVENT_TYPE_APPLICATION_INSTALL:
                    composePresetData(PresetEventManager.getInstance().getPresetEventPropertiesByType(PresetEventType.AppInstall), customProperties);
                    break;
                case TRACK_EVENT_TYPE_APPLICATION_START:
                    composePresetData(PresetEventManager.getInstance().getPresetEventPropertiesByType(PresetEventType.AppStart), customProperties);
                    break;
                case TRACK_EVENT_TYPE_APPLICATION_QUIT:
                    composePresetData(PresetEventManager.getInstance().getPresetEventPropertiesByType(PresetEventType.AppEnd), customProperties);
                    break;
                default:
                    break;
            }
            JSONObject custom_data = trackEvent.getCustomData();
            if (Objects.isNotNull(custom_data)) {
                Objects.setCustomProperties(customProperties, custom_data);
            }
            eventData.put("custom_properties", customProperties);
        } catch (Exception e) {
            Global.getInstance().getLogger().logError(e);
        }
    }
}
