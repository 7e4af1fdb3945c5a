package com.reyun.solar.engine.utils.store;

import android.content.Context;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.db.EventInfo;
import com.reyun.solar.engine.region.lib.SolarEngineRegionPluginManager;
import com.reyun.solar.engine.tracker.TrackEvent;
import com.reyun.solar.engine.tracker.TrackEventType;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordEventUtil {
	
	/**
	 * 生成记录日志事件的公共数据
	 * @param eventData 最终发送到服务器的数据
	 */
	public static void composeRecordEventData(JSONObject eventData) {
		
		try {
			eventData.put("_appkey", SolarEngineRegionPluginManager.getPackageType() == 1 ? "APP_KEY_PLACEHOLDER_1" : "APP_KEY_PLACEHOLDER_2");
			eventData.put("_tenant_id", "TENANT_ID_PLACEHOLDER");
			eventData.put("_source_type", "sdk");
			eventData.put("_account_id", Global.getInstance().getUserInfo().getAccountID());
			eventData.put("_visitor_id", Global.getInstance().getUserInfo().getVisitorID().replace("\\u0001", ""));
			eventData.put("_session_id", Global.getInstance().getSessionId());
			eventData.put("_uuid", Global.getInstance().getDeviceInfo().getUUID());

			if (!Global.getInstance().getConfig().isGDPRArea()) {
				eventData.put("_android_id", SPUtils.getString("android_id"));
			}

			eventData.put("_oaid", SPUtils.getString("oaid", ""));

			try {
				Map<Object, Object> map = OsUtil.getDistinctIdAndType();
				String distinctId = (String) map.get("distinctId");
				int distinctIdType = (int) map.get("distinctIdType");
				if (Objects.isNotEmpty(distinctId)) {
					distinctId = distinctId.trim();
					eventData.put("_distinct_id", distinctId);
					eventData.put("_distinct_id_type", distinctIdType);
				}
			} catch (Exception e) {
				Global.getInstance().getLogger().logError(e);
			}

			eventData.put("_package_type", SolarEngineRegionPluginManager.getPackageType());
		} catch (JSONException e) {
			Global.getInstance().getLogger().logError(e);
		}
	}
	
	public static JSONObject getOriginalProperties(TrackEvent trackEvent) {
		Context context = Global.getInstance().getContext();
		JSONObject json = new JSONObject();   
		
		try {
			json.put("_language", OsUtil.getLocalLanguage());   
			json.put("_time_zone", OsUtil.getTimeZone()); 
			json.put("_log_count", trackEvent.getLogCount()); 
			json.put("_manufacturer", SPUtils.getString("manufacturer"));
			json.put("_platform", Command.Common.PLATFORM_ANDROID);
			json.put("_os_version", SPUtils.getString("os_version"));
			json.put("_screen_height", OsUtil.getHeight(context));
			json.put("_screen_width", OsUtil.getWidth(context));
			json.put("_density", OsUtil.getDensity(context));
			json.put("_device_model", SPUtils.getString("device_modle"));
			/* 1：手机 2： 平板*/
			json.put("_device_type", (OsUtil.isTablet(context)) ? Command.Common.ANDROID_TABLET : Command.Common.ANDROID_PHONE);
			json.put("_network_type", NetworkUtils.getNetworkConnectionState(context));
			json.put("_app_version", OsUtil.getAppVersionString(context));
			json.put("_app_version_code", String.valueOf(OsUtil.getAppVersionCode(context)));
			json.put("_package_name", OsUtil.getPackageName(context));
			json.put("_app_name", OsUtil.getAppName(context));
			json.put("_lib", Command.Common.LIBS_ANDROID);
			json.put("_lib_version", "1.2.1.0");

			json.put("_is_first_time", SPUtils.getBoolean(trackEvent.getCustomEventName(), true));
			json.put("_is_first_day", SPUtils.getBoolean("is_frist_day", true));

			return json;

		} catch (JSONException e) {
			Global.getInstance().getLogger().logError(e);
		}
		return json;
	} 
	
	public static JSONObject composeJson(JSONObject properties) {
		JSONObject res = new JSONObject();
		try {
			if (Objects.isNull(properties)) {
				return null;
			}

			Iterator<String> keys = properties.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = properties.get(key);
				res.put(key, value);
			}
		} catch (JSONException e) {
			Global.getInstance().getLogger().logError(e);
		}
		return res;
	}
	
	public static void setCustomProperties(JSONObject eventData, TrackEvent trackEvent) {
		JSONObject customProperties = new JSONObject();
		try {
			JSONObject customData = trackEvent.getCustomData();
			if (Objects.isNotNull(customData)) {
				Objects.setCustomProperties(customProperties, customData);
			}	
			eventData.put("custom_properties", customProperties);
		} catch (Exception e) {
			Global.getInstance().getLogger().logError(e);
		}	
	}
	
	public static void sendRecordLogEvent(JSONObject customData) {
		if(Global.getInstance().getConfig().isDisableRecordLog()) {
			return;
		}
		
		if (Objects.isNotNull(customData)) {
			TrackEvent trackEvent = new TrackEvent(TrackEventType.TRACK_EVENT_TYPE_SDK_RECORD, "sesdk_record_log", null, null, customData);
			SolarEngineManager.getInstance().track(trackEvent);
		}		
	}
	
	public static JSONObject createRecordLogCustomData(int code,
											   String errMsg,
											   String eventName,
											   String eventId,
											   long eventTime,
											   int logCount,
											   String className,
											   String functionName,
											   int retry) {

		JSONObject customData = new JSONObject();

		try {
			customData.put("error_message", errMsg); // 错误原因
			customData.put("error_type", code); // 错误码
			customData.put("event_name", eventName); // 事件名
			customData.put("event_id", eventId); // 事件名id
			customData.put("event_time", eventTime); // 事件首次发生时间
			customData.put("log_count", logCount); // 事件的预序列号
			customData.put("class_name", className); // 上报错误的类
			customData.put("function_name", functionName); // 上报错误的方法
			customData.put("install_insert", SPUtils.getBoolean("install_insert", false));
			customData.put("install_send", SPUtils.getBoolean("install_send", false));
			customData.put("install_state", SPUtils.getInt("install_state", 0));
			customData.put("install_state", SPUtils.getInt("install_state", 0));
			customData.put("retry", retry); // 重试次数
		} catch (JSONException e) {

		}

		return customData;
	}
	
	public static int getLogCountFromEventInfo(EventInfo eventInfo) {
		int logCount = -1;
		try {
			String eventData = eventInfo.eventData;
			JSONObject root = new JSONObject(eventData);
			JSONObject properties = root.optJSONObject("properties");
			if (Objects.isNotNull(properties)) {
				logCount = properties.optInt("_log_count");
			}	
		} catch (JSONException e) {
		}
		return logCount;
	}
	
	public static void composeRecordLogEvent(int code,
									String errMsg,
									TrackEvent trackEvent,
									String className,
									String functionName,
									int retry) {

		if(Global.getInstance().getConfig().isDisableRecordLog()) {
			return;
		}
		
		JSONObject customData = createRecordLogCustomData(code,
				errMsg,
				Objects.isNotNull(trackEvent) ? trackEvent.getCustomEventName() : "",
				Objects.isNotNull(trackEvent) ? trackEvent.getUuid() : "",
				Objects.isNotNull(trackEvent) ? trackEvent.getTrackTime() : -1,
				Objects.isNotNull(trackEvent) ? trackEvent.getLogCount() : -1,
				className,
				functionName,
				retry);
		sendRecordLogEvent(customData);
	}	
	
	public static void composeInsertRecordLogEvent(int code,
														   String errMsg,
														   EventInfo eventInfo,
														   String className,
														   String functionName) {

		if(Global.getInstance().getConfig().isDisableRecordLog()) {
			return;
		}
		
		JSONObject customData = createRecordLogCustomData(code,
				errMsg,
				eventInfo.trackEventName,
				eventInfo.eventId,
				eventInfo.ts,
				getLogCountFromEventInfo(eventInfo),
				className,
				functionName,
				0);
		sendRecordLogEvent(customData);
	}
}
