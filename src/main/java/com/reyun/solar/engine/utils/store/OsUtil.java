/*
 * Gathers device, screen, locale, app-package and identifier values from Android APIs for the SDK,
 * and manages the distinct ID. IMEI and Android ID are cached in static fields and re-read only
 * while the cached value is empty. A GDPR-area config blanks the Android ID and the IMEI lookup by
 * slot. createDistinctId encrypts a stored or live Android ID, or a random UUID plus the current
 * time when there is none. saveToCache writes the encrypted value as JSON through SeSDcardManager
 * and the decrypted value under SPUtils keys, which getDistinctIdAndType reads back.
 * composeDeviceId puts the identifiers in JSON and Base64-encodes it through Util.
 */
package com.reyun.solar.engine.utils.store;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Objects;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机 device 相关属性: 获取 imei，手机品牌型号，屏幕尺寸等
 */
public final class OsUtil {

	private static final String TAG = "SELog.OsUtil";

	private static final String HTTP_AGENT = "http.agent";

	/**
	 * The distinct-ID type is NORMAL when the ID comes from an Android ID and RESERVE when it
	 * comes from a random UUID. getDistinctIdAndType returns ERROR when no ID is stored.
	 */
	public static final int DISTINCTIDTYPE_ERROR = -1001;
    public static final int DISTINCTIDTYPE_NORMAL = 1001;
    public static final int DISTINCTIDTYPE_RESERVE = 1002;

    private OsUtil() {
	}

	/**
	 * Off the main looper thread this returns the http.agent system property, which may be null.
	 * On the main thread it builds a new WebView for each call, because WebView is meant to be
	 * created there, and returns its UA string or "".
	 */
	public static String getUserAgent() {
		// Looper存储此线程特定数据
		if (Looper.myLooper() != Looper.getMainLooper()) {
			return System.getProperty(HTTP_AGENT);
		} else {
			String agent = new WebView(Global.getInstance().getContext()).getSettings().getUserAgentString();
			return (TextUtils.isEmpty(agent)) ? "" : agent;
		}
	}

	public static String getBrand() {
		String brand = Build.BRAND;
		return (TextUtils.isEmpty(brand)) ? "" : brand;
	}

	/**
	 * 手机机型信息 定制机，进程克隆之类的情况下，有些属性会不同
	 */
	public static String getSystemModel() {
		return Build.MODEL;
	}

	/**
	 * android版本:4.3版
	 */
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 获取屏幕密度： context.getResources().getDisplayMetrics().density
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 屏幕宽度，phone横向为width
	 */
	public static int getWidth(Context context) {
		// Returns the default display's width in pixels for the current orientation, so width and
		// height swap when the device rotates.
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return display.getWidth();
	}

	/**
	 * 屏幕高度
	 */
	public static int getHeight(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		return display.getHeight();
	}

	public static String getDeviceModel() {
		String model = "";
		try {
			// Brand and model are joined with no separator; for example "Xiaomi" + "MI 8" gives
			// "XiaomiMI 8".
			model = Build.BRAND + Build.MODEL;
		} catch (Exception e) {
		}
		return model;
	}

	/**
	 * 获得设备的版型tableTable/Phone
	 */
	public static boolean isTablet(Context context) {
		// Masks out the size bits of screenLayout. LARGE and XLARGE count as tablet; SMALL, NORMAL
		// and UNDEFINED count as phone.
		int deviceLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return deviceLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * appv版本号正式写法，字符串场景:1.12.3
	 */
	public static String getAppVersionString(Context context) {
		// Returns "" for a null context, but null when the package lookup fails.
		if (Objects.isNull(context)) {
			return "";
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageInfo(context, context.getPackageName());
		} catch (Throwable e) {
			Global.getInstance().getLogger().logError(e);
		}
		if (Objects.isNotNull(packageInfo)) {
			return packageInfo.versionName;
		}

		return null;
	}

	/**
	 * appv版本号代码写法，整数场景:
	 */
	public static int getAppVersionCode(Context context) {
		PackageInfo packageInfo = null;
		try {
			// There is no null check, but getPackageName is inside the try, so a null context is
			// logged and gives -1.
			packageInfo = getPackageInfo(context, context.getPackageName());
		} catch (Throwable e) {
			Global.getInstance().getLogger().logError(e);
		}
		if (Objects.isNotNull(packageInfo)) {
			return packageInfo.versionCode;
		}
		return -1;
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * 应用名称
	 */
	public static String getAppName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int labelRes = packageInfo.applicationInfo.labelRes;
			// When the app label is a literal string rather than a resource, labelRes is 0.
			// getString then throws, and the method returns "".
			return context.getResources().getString(labelRes);
		} catch (Exception e) {
			Global.getInstance().getLogger().logError(e);
		}
		return "";
	}

	/**
	 * 获取当前应用渠道号
	 * **/
	public static String getAppChannel(Context context, String appChannelKey) {

		// Returns null for a null context, an empty key, missing meta-data or an unknown package.
		// Bundle.getString also gives null when the meta-data value is not a String, such as a
		// number.
		if (context == null || TextUtils.isEmpty(appChannelKey)) {
			return null;
		}

		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo != null && appInfo.metaData != null) {
					return appInfo.metaData.getString(appChannelKey);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Global.getInstance().getLogger().logError(e);
		}

		return null;
	}

	/**
	 * Synchronized on the class. It declares Throwable, so every caller wraps it in a catch-all.
	 */
	private static synchronized PackageInfo getPackageInfo(Context context, String packageName) throws Throwable {

		PackageManager packageManager = context.getPackageManager();
		return packageManager.getPackageInfo(packageName, 0);
	}

	/**
	 * 唯一的设备的标识符：api>=23: 6.0 >=Build.VERSION_CODES.M，读取手机信息,,在android6.0之前 只需要在安装时认证 即可，在6.0之后，
	 * 需要在使用到的时候就需要认证 TelephonyManager.getDeviceId() 适用于移动手机，若平板等设备，返回设备ID或null
	 * <p>
	 */
	private static String deviceid;

	/**
	 * The lookup repeats while the cache is empty, so an earlier failure, stored as "", is retried
	 * on the next call. Any Throwable, such as a missing phone-state permission, gives "". Unlike
	 * the slot overload, this one does not check the GDPR flag.
	 */
	public static String getIMEI(Context context) {
		try {
			if (Objects.isEmpty(deviceid)) {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceid = tm.getDeviceId();
				if (Objects.isNull(deviceid)) {
					deviceid = "";
				}
			}
		} catch (Throwable e) {
			// 没有phone_state权限报错。
			deviceid = "";
		}
		return deviceid;
	}

	/**
	 * 随机生成一个sessionId
	 */
	public static String getSessionId() {
		// Removing the dashes from the random UUID leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	@SuppressWarnings("rawtypes")
	public static String getIMEI(Context context, int slotId) {
		if(Global.getInstance().getConfig().isGDPRArea()) {
            return "";
        }

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Found by reflection, so a platform without getImei(int), or a call that throws, is
			// caught and gives "".
			Method method = tm.getClass().getMethod("getImei", int.class);
			return (String) method.invoke(tm, slotId);
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Android ID values in this list, compared in lower case, are treated as no ID and stored as
	 * "".
	 */
	private static final List<String> mInvalidAndroidId = new ArrayList<String>() {
		{
			add("9774d56d682e549c");
			add("0123456789abcdef");
			add("0000000000000000");
		}
	};
	private static String androidID;

	/**
	 * In a GDPR area the cache is cleared as well as skipped, so a later call outside GDPR reads
	 * the setting again.
	 */
	public static String getAndroidID(Context context) {
		if(Global.getInstance().getConfig().isGDPRArea()) {
            androidID = "";
			return "";
        }

		try {
			if (TextUtils.isEmpty(androidID)) {
				androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

				if (Objects.isEmpty(androidID)) {
					androidID = "";
				}
				if (mInvalidAndroidId.contains(androidID.toLowerCase(Locale.getDefault()))) {
					androidID = "";
				}
			}
			return androidID;
		} catch (Exception e) {
			androidID = "";
			return androidID;
		}
	}

	/**
	 * 设备本地语言
	 */
	public static String getLocalLanguage() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	/**
	 * 设备本地时区
	 */
	public static String getTimeZone() {
		TimeZone timeZone = TimeZone.getDefault();
		// Uses the raw offset, which leaves out daylight saving, so summer time does not change
		// the result.
		int rawOffset = timeZone.getRawOffset();
		return createGmtOffsetString(true, true, rawOffset);
	}

	/**
	 * Millis are cut to whole minutes before the sign is taken. For example, 19800000 gives 330
	 * minutes and "GMT+05:30", and -12600000 gives "GMT-03:30". An offset under one minute, such
	 * as -30000, becomes 0 minutes and a '+' sign.
	 */
	public static String createGmtOffsetString(boolean includeGmt, boolean includeMinuteSeparator, int offsetMillis) {
		int offsetMinutes = offsetMillis / 60000;
		char sign = '+';
		if (offsetMinutes < 0) {
			sign = '-';
			offsetMinutes = -offsetMinutes;
		}
		StringBuilder builder = new StringBuilder(9);
		if (includeGmt) {
			builder.append("GMT");
		}
		builder.append(sign);
		appendNumber(builder, 2, offsetMinutes / 60);
		if (includeMinuteSeparator) {
			builder.append(':');
		}
		appendNumber(builder, 2, offsetMinutes % 60);
		return builder.toString();
	}

	/**
	 * Pads with leading zeros up to count digits but never truncates; with count 2, 5 gives "05"
	 * and 123 stays "123".
	 */
	private static void appendNumber(StringBuilder builder, int count, int value) {
		String string = Integer.toString(value);
		for (int i = 0; i < count - string.length(); i++) {
			builder.append('0');
		}
		builder.append(string);
	}

	/**
	 * device manufacturer: setting的手机基本信息中设备硬件型号
	 */
	public static String getManufacturer() {
		return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
	}

	/**
	 * Returns "" when oaid, IMEI, Android ID and uuid are all empty, or on a JSON error; otherwise
	 * it returns Base64 of the JSON. The network type is read with the Global context, not the
	 * parameter. A null gaid removes the _gaid key, since org.json's put drops null values.
	 */
	public static String composeDeviceId(Context context) {
		String userId = Global.getInstance().getUserId();
		String gaid = Global.getInstance().getUserInfo().getGaid();
		String oaid = SPUtils.getString("oaid");
		String imei = OsUtil.getIMEI(context);
		String android_id = OsUtil.getAndroidID(context);
		String package_name = context.getPackageName();
		String ua = OsUtil.getUserAgent();
		String brand = OsUtil.getBrand();
		String dev_model = OsUtil.getSystemModel();
		String os_version = OsUtil.getOSVersion();
		int networkType = NetworkUtils.getNetworkConnectionState(Global.getInstance().getContext());
		String uuid = Global.getInstance().getDeviceInfo().getUUID();
		JSONObject json = new JSONObject();
		try {
			json.put("_gaid", gaid);
			json.put("_oaid", Objects.isEmpty(oaid) ? "" : oaid);
			json.put("_imei", Objects.isEmpty(imei)? "" : imei);
			json.put("_android_id", Objects.isEmpty(android_id) ? "" : android_id);
			json.put("_package_name", Objects.isEmpty(package_name) ? "" : package_name);
			json.put("_user_id", Objects.isEmpty(userId) ? "" : userId);
			json.put("_ua", Objects.isEmpty(ua) ? "" : ua);
			// The _manufacturer field holds Build.BRAND, not Build.MANUFACTURER.
			json.put("_manufacturer", Objects.isEmpty(brand) ? "" : brand);
			json.put("_device_model", Objects.isEmpty(dev_model) ? "" : dev_model);
			json.put("_os_version", Objects.isEmpty(os_version) ? "" : os_version);
			json.put("_network_type", networkType);
			json.put("_uuid", Objects.isEmpty(uuid) ? "" : uuid);

			if(Objects.isEmpty(oaid) && Objects.isEmpty(imei) && Objects.isEmpty(android_id) && Objects.isEmpty(uuid)) {
				return "";
			}

			return Util.SeBase64Encode(json.toString());
		} catch (JSONException e) {
			Global.getInstance().getLogger().logError(e);
			return "";
		}
	}

	/**
	 * 通过已经启动的时间反推系统启动时间
	 */
	public static long getSystemStartupTime() {
		// Current wall-clock time minus the time since boot gives the boot instant, so changing
		// the wall clock moves this value.
		return System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}

	public static void createDistinctId() {
		// Prefers the Android ID cached in SPUtils. The live lookup can still give "" under GDPR
		// or for a listed value, which leads to the random fallback.
		String android_id = SPUtils.getString("android_id");
		if(TextUtils.isEmpty(android_id)) {
			android_id = OsUtil.getAndroidID(Global.getInstance().getContext());
		}
		
        String distinct;
        if(Objects.isEmpty(android_id)) {
        	String uuid = UUID.randomUUID().toString();
        	String millis = String.valueOf(System.currentTimeMillis());
        	String uuidPlusMillis = uuid + millis;
        	distinct = AESHelper.encrypt(uuidPlusMillis, SeSecurityUtils.getKey());
        }else {
        	distinct = AESHelper.encrypt(android_id, SeSecurityUtils.getKey());
        }
        
        // If encryption returns empty, nothing is stored and the previous distinct ID stays in
        // SPUtils.
        if(Objects.isEmpty(distinct)) {
        	Global.getInstance().getLogger().logError(TAG, "distinctid create failed");
        	return;
        }

        int distinctIdType = Objects.isEmpty(android_id) ? DISTINCTIDTYPE_RESERVE : DISTINCTIDTYPE_NORMAL;
        saveToCache(distinct, distinctIdType);
	}

    /**
     * The SPUtils write runs even when the JSON step fails. It stores the decrypted form, made
     * with the same key used in createDistinctId.
     */
    private static void saveToCache(String distinct, int type) {
		JSONObject object = new JSONObject();
		
		try {
			object.put("distinctId", distinct);
			object.put("distinctIdType", type);
			String cacheData = object.toString();
			SeSDcardManager.getInstance(Global.getInstance().getContext()).writeEditString(cacheData);
		} catch (JSONException e) {
			Global.getInstance().getLogger().logError(TAG, "save to cache failed");
		}

        String pt_distinct = AESHelper.decrypt(distinct, SeSecurityUtils.getKey());
        SPUtils.putString("distinct_id", pt_distinct);
        SPUtils.putInt("distinct_id_type", type);
	}
	
	public static Map<Object, Object> getDistinctIdAndType() {
	    Map<Object, Object> map = new HashMap<>();
	    // When an ID is stored but no type is, the type defaults to 0.
	    int type = SPUtils.getInt("distinct_id_type", 0);
        String pt_distinct = SPUtils.getString("distinct_id", "");

        if(Objects.isEmpty(pt_distinct)) {
        	map.put("distinctId", "");
        	map.put("distinctIdType", DISTINCTIDTYPE_ERROR);
        	return map;
        } 

        map.put("distinctId", pt_distinct);
        map.put("distinctIdType", type);
        return map;
        
	}
	
}
