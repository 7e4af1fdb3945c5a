/*
 * Reports the device's network connection as a Command.NetState code, or as a yes/no answer, using
 * ConnectivityManager and, for mobile data, TelephonyManager. getNetworkConnectionState checks the
 * ACCESS_NETWORK_STATE permission, then tries Wi-Fi first and mobile second, and hands a connected
 * mobile link to getNetworkType to pick its generation. isCanConnectionNetWork runs a separate
 * check on the active network only. The class holds no state, so calls need no set order.
 */
package com.reyun.solar.engine.utils.store;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.reyun.solar.engine.Global;
import com.reyun.solar.engine.utils.Command;
import com.reyun.solar.engine.utils.Objects;

/**
 * telephonyManager 方式获取网络状态
 */
public class NetworkUtils {
	private static final String TAG = "SELog.NetworkUtils";

	private NetworkUtils() {

	}

	/**
	 * Wi-Fi is checked before mobile, so a device with both connected reports WIFI. A missing
	 * permission or any Throwable gives UNKNOWN. A device connected to neither gives UNCONNECTED.
	 */
	public static int getNetworkConnectionState(final Context context) {
		// 权限检测
		try {
			boolean isAllow = Util.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE");
			if (!isAllow) {
				Global.getInstance().getLogger().logWarn(TAG, "请在AndroidManifest.xml文件注册权限android.permission.ACCESS_NETWORK_STATE");
				return Command.NetState.UNKNOWN; // 默认当做移动网络;
			}

			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (Objects.isNotNull(networkInfo) && networkInfo.isConnected()) {
				return Command.NetState.WIFI;
			}

			networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (Objects.isNotNull(networkInfo) && networkInfo.isConnected()) {
				// getNetworkType runs inside this try block, so a failure in the TelephonyManager
				// query is logged below and turns into UNKNOWN.
				return getNetworkType(context);
			}

			return Command.NetState.UNCONNECTED;
		} catch (Throwable e) {
			Global.getInstance().getLogger().logError(TAG, e.toString());
		}
		return Command.NetState.UNKNOWN; // 默认当做移动网络;
	}

	/**
	 * Only the listed TelephonyManager types are mapped. Any other type, such as HSPA or EHRPD,
	 * falls to UNKNOWN, not to a generation. For example, type 13 (LTE) gives NETWORK_4G.
	 */
	private static int getNetworkType(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = telephonyManager.getNetworkType();
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS: //1
		case TelephonyManager.NETWORK_TYPE_EDGE: //2
		case TelephonyManager.NETWORK_TYPE_CDMA: //4
			return Command.NetState.NETWORK_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS: //3
		case TelephonyManager.NETWORK_TYPE_EVDO_0: //5
		case TelephonyManager.NETWORK_TYPE_EVDO_A: //6
		case TelephonyManager.NETWORK_TYPE_HSDPA: //8
			return Command.NetState.NETWORK_3G;
		case TelephonyManager.NETWORK_TYPE_LTE://13
			return Command.NetState.NETWORK_4G;
		case TelephonyManager.NETWORK_TYPE_NR: // 20: api 29
			return Command.NetState.NETWORK_5G;
		default:
			return Command.NetState.UNKNOWN; // 默认当做移动网络
		}
	}

	/**
	 * 检测是否有网络连接
	 */
	public static boolean isCanConnectionNetWork(Context context) {
		// The permission is checked before the context is tested for null.
		boolean isAllow = Util.checkPermission(context, "android.permission.ACCESS_NETWORK_STATE");
		if (!isAllow) {
			Global.getInstance().getLogger().logWarn(TAG, "请在AndroidManifest.xml文件注册权限android.permission.ACCESS_NETWORK_STATE");
			return false;
		} else {
			if (Objects.isNull(context)) {
				return false;
			}

			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (Objects.isNull(connectivity)) {
				return false;
			}
			// Uses the active network and also counts a link that is still connecting, while
			// getNetworkConnectionState needs a fully connected Wi-Fi or mobile link.
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (Objects.isNull(info) || !info.isConnectedOrConnecting()) {
				return false;
			}
			return true;
		}
	}

}
