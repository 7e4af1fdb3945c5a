/*
 * Exposes native Android features to JavaScript running in the app's WebView: each public method
 * marked @JavascriptInterface can be called from page script. Many of them just forward to a
 * singleton helper or to the owning DjMainActivity. These helpers cover storage, sound, the
 * hot-update cache, device IDs, the gallery, login, payment, sharing and analytics. Calls arrive
 * on the WebView's bridge thread rather than the main thread, so several methods post their work
 * with runOnUiThread. Asynchronous results go back to script through
 * mContext.onDjAppJsBridgeCallback, keyed by a tag string the script passes in, as JSON text, a
 * helper's raw result string, or "1"/"0". The only state kept here is the activity reference and
 * the hideSplash flag.
 */
package com.fenvitra.bcm.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.fenvitra.bcm.DjMainActivity;
import com.fenvitra.bcm.DjOaid;
import com.fenvitra.bcm.DjSaveGallery;
import com.fenvitra.bcm.DjSound;
import com.fenvitra.bcm.DjStorage;
import com.fenvitra.platform.QQ.DjQQ;
import com.fenvitra.platform.SolarEngine.DjSolarEngineSdk;
import com.fenvitra.platform.alipay.DjAlipay;
import com.fenvitra.platform.bytedance.DjDouyinAds;
import com.fenvitra.platform.taptap.DjTaptapSdk;
import com.fenvitra.platform.weixin.DjWx;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tapsdk.moment.TapMoment;

import java.io.File;

public class DjWebAppInterface {
    public static String TAG = "DjWebAppInterface";
    /**
     * Owning activity, used as the Android context, to post work to the main thread, and to return
     * asynchronous results to script via onDjAppJsBridgeCallback.
     */
    DjMainActivity mContext;
    /**
     * Per-instance one-shot flag read by getAppStr("hideSplash"); a new bridge instance starts
     * over with the empty value.
     */
    private String hideSplash = "";

    public DjWebAppInterface(DjMainActivity c) {
        this.mContext = c;
    }

    // 结束 app 运行进程
    @JavascriptInterface
    public void quit() {
        // Ends the whole process at once with status 0; the activity is not finished first.
        System.exit(0);
    }

    // 获取 android id
    @JavascriptInterface
    public String getAndroidID() {
        // 获取 Android ID
        return Settings.System.getString(
                mContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    // oaid
    @JavascriptInterface
    public String getOAID() {
        // Returns whatever the DjOaid singleton holds in its field at call time; nothing is
        // fetched here, so a value not yet filled in by that helper is returned as it stands.
        return DjOaid.getInstance().oaid;
    }
    // vaid
    @JavascriptInterface
    public String getVAID() {
        return DjOaid.getInstance().vaid;
    }
    // aaid
    @JavascriptInterface
    public String getAAID() {
        return DjOaid.getInstance().aaid;
    }

    @JavascriptInterface
    public String getBrand() {
        return android.os.Build.BRAND;
    }

    // 设置是否跳过 oaid 初始化
    @JavascriptInterface
    public void setInitSkipOaid(boolean skip) {
        // Only sets the flag on the DjOaid singleton, so it affects just the code that reads
        // skipInit after this call.
        DjOaid.getInstance().skipInit = skip;
    }

    // 安卓包名
    @JavascriptInterface
    public String getAppPackageName() {
        return mContext.getPackageName(); //获取包名
    }

    // 安卓包versionCode
    @JavascriptInterface
    public String getAppPackageVersionCode() {
        // The result is the version code as decimal text, e.g. 42 becomes "42"; a failed package
        // lookup returns "" rather than "0", so script can tell failure from a real code.
        int versionCode = 0;
        String packageName = getAppPackageName();
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        return versionCode + "";
    }

    // 操作系统描述
    @JavascriptInterface
    public String getOsDesc() {
        return "Android " + Build.VERSION.RELEASE;
    }

    // 初始化外部 SDK，结果以 json 形式回调给 js
    @JavascriptInterface
    public void initExSDK(String callbackTag) {
        // Posts to the main thread; initExSDKs reports through the callback, which packs its four
        // arguments into JSON with keys code, msg, errid and errmsg and sends that text to script
        // under callbackTag.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContext.initExSDKs(new DjMainActivity.OnInitSdkCallback() {
                    @Override
                    public void onCallback(int code, String msg, int errid, String errmsg) {
                        JsonObject jo = new JsonObject();
                        jo.addProperty("code", code);
                        jo.addProperty("msg", msg);
                        jo.addProperty("errid", errid);
                        jo.addProperty("errmsg", errmsg);
                        mContext.onDjAppJsBridgeCallback(callbackTag, jo.toString());
                    }
                });
            }
        });
    }

    // 获取安卓机型 MODEL
    @JavascriptInterface
    public String getDeviceModel() {
        return Build.MODEL;
    }

    // 读取 asset 下的文件文本内容
    private String readAssetsTextFile(String file_path, String default_val) {
        // When ReadAssetsTextFile yields null the default is returned instead, so callers never
        // see null as long as default_val is non-null.
        String val = mContext.ReadAssetsTextFile(file_path);
        if (val == null) {
            return default_val;
        }
        return val;
    }

    // 获取 app 基础数据的字符串
    // tracker：安装包标识，读取 assets 下的 version/tracker
    // sub_channel：子渠道，读取 assets 下的 version/sub_channel
    // tishenVersion：提审版本编号
    // html5BaseUrlPath：html 资源根路径
    // hideSplash：第一次获取返回空字符串，之后返回 "1"
    // 其他返回空字符串
    @JavascriptInterface
    public String getAppStr(String sCFG) {
        String value = "";
        // A switch on a String throws NullPointerException when sCFG is null; unknown keys fall
        // through to default and return "".
        switch (sCFG) {
            case "html5BaseUrlPath": {
                value = "https://cdn.game.example/bmh5/1/";
                break;
            }
            case "tishenVersion": {
                value = "";
                break;
            }
            case "tracker": {
                value = readAssetsTextFile("version/tracker", "");
                break;
            }
            case "sub_channel": {
                value = readAssetsTextFile("version/sub_channel", "");
                break;
            }
            case "hideSplash": {
                // The old value is read before it is overwritten; swapping these steps would make
                // even the first call return "1".
                String sret = hideSplash;
                hideSplash = "1";
                value = sret;
                break;
            }
            default:
                break;
        }
        return value;
    }

    // 打开 url，默认使用外部浏览器
    @JavascriptInterface
    public void openURL(String sUrl) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The URL is parsed as given and the system chooses the app that opens it; if no
                // app can handle it, the exception is only printed and script receives no signal.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 清理热更新内容
    @JavascriptInterface
    public boolean hotUpdate_clean() {
        // Each hot-update method here forwards to the DjWebCacheMgr singleton and returns that
        // result unchanged; the order of download, registration and apply calls is left to script.
        return DjWebCacheMgr.getInstance().cleanHotUpdate();
    }

    // 下载文件
    @JavascriptInterface
    public boolean hotUpdate_downloadFile(String url, String filename, String md5) {
        return DjWebCacheMgr.getInstance().downloadHotUpdateFile(url, filename, md5);
    }

    // 写入一个热更新用的文本文件
    @JavascriptInterface
    public boolean hotUpdate_saveTextToFile(String filename, String jsonStr) {
        return DjWebCacheMgr.getInstance().saveTextToHotUpdateFile(filename, jsonStr);
    }

    // 登记应用热更新时要移动的文件
    @JavascriptInterface
    public void hotUpdate_pushMoveFileAtApply(String filename) {
        DjWebCacheMgr.getInstance().pushMoveFileAtApplyHotUpdate(filename);
    }

    // 登记应用热更新后要删除的文件
    @JavascriptInterface
    public void hotUpdate_pushDeleteFileAfterApply(String filename) {
        DjWebCacheMgr.getInstance().pushDeleteFileAfterApplyHotUpdate(filename);
    }

    // 应用热更新
    @JavascriptInterface
    public boolean hotUpdate_applyHotUpdateFile() {
        return DjWebCacheMgr.getInstance().applyHotUpdateFile();
    }

    // 播放声音
    @JavascriptInterface
    public String sound_play(String filepath, int loop, int tick) {
        // Returns the player id string produced by DjSound, which script then passes to the stop,
        // pause, resume, volume and status methods below.
        return DjSound.getInstance().play(filepath,loop,tick);
    }

    // 停止声音
    @JavascriptInterface
    public void sound_stop(String playerId) {
        DjSound.getInstance().stop(playerId);
    }

    // 暂停声音
    @JavascriptInterface
    public void sound_pause(String playerId) {
        DjSound.getInstance().pause(playerId);
    }

    // 继续播放声音
    @JavascriptInterface
    public void sound_resume(String playerId) {
        DjSound.getInstance().resume(playerId);
    }

    // 检测是否停止
    @JavascriptInterface
    public boolean sound_checkIsStop(String playerId) {
        return DjSound.getInstance().checkIsStop(playerId);
    }

    // 设置音量
    @JavascriptInterface
    public void sound_setVolume(String playerId, int volume) {
        DjSound.getInstance().setVolume(playerId, volume);
    }

    // 获取音量
    @JavascriptInterface
    public int sound_getVolume(String playerId) {
        return DjSound.getInstance().getVolume(playerId);
    }

    // 获取外部存储目录
    @JavascriptInterface
    public String getExternalFilesDir() {
        // Absolute path strings are returned so script can build full file names for writeText,
        // readText, listDir and the other path-taking methods.
        return mContext.getExternalFilesDir("").getAbsolutePath();
    }

    // 获取内部存储存储目录
    @JavascriptInterface
    public String getStorageDir() {
        return mContext.getFilesDir().getAbsolutePath();
    }

    // 获取用户保存数据的key
    @JavascriptInterface
    public String getStorageKeys(String file_name) {
        return DjStorage.getInstance().GetStorageKeys(file_name);
    }

    // 获取用户保存数据
    @JavascriptInterface
    public String getStorageItem(String file_name, String key) {
        return DjStorage.getInstance().GetStorageItem(file_name, key);
    }

    // 设置用户保存数据
    @JavascriptInterface
    public void setStorageItem(String file_name, String key, String value) {
        // A null value is passed through as null; anything else is handed to the storage helper
        // wrapped in a new StringBuilder.
        if (value == null) {
            DjStorage.getInstance().SetStorageItem(file_name, key, null);
        } else {
            DjStorage.getInstance().SetStorageItem(file_name, key, new StringBuilder().append(value));
        }
    }

    // 从文件里读取 base64
    @JavascriptInterface
    public String loadBase64FromFile(String file_path) {
        return DjStorage.getInstance().LoadBase64FromFile(file_path);
    }

    // 保存 base64 到文件
    @JavascriptInterface
    public boolean saveBase64ToFile(String file_path, String base64data) {
        return DjStorage.getInstance().SaveBase64ToFile(file_path, new StringBuilder().append(base64data));
    }

    // 写入UTF8文本文件
    @JavascriptInterface
    public void writeText(String fullfilename, String text) {
        // fullfilename is used as given, so an absolute path such as one built from
        // getStorageDir() is what makes the location predictable.
        File file = new File(fullfilename);
        DjWebCacheInit.saveTextFile(file, text);
    }

    // 读取UTF8文本文件
    @JavascriptInterface
    public String readText(String fullfilename) {
        File file = new File(fullfilename);
        // Returns null when the file is missing or cannot be read; multi-line text comes back
        // joined with \n and without a trailing newline.
        return DjWebCacheInit.readTextFile(file);
    }

    // 列出目录文件
    @JavascriptInterface
    public String listDir(String path_name) {
        // The result is a JSON array of bare entry names, not full paths, e.g. ["a.js","img"]; a
        // missing path or a plain file gives "[]".
        JsonArray ja = new JsonArray();
        File dir = new File(path_name);
        if (dir.exists() && dir.isDirectory()) {
            String[] files = dir.list(); // 获取目录内容
            for (String file : files) {
                ja.add(file);
            }
        }
        return ja.toString();
    }

    // 创建目录
    @JavascriptInterface
    public boolean makeDir(String path_name) {
        File file = new File(path_name);
        // An existing directory counts as success and an existing plain file as failure; otherwise
        // mkdirs also creates any missing parent folders.
        if (file.exists()) {
            return file.isDirectory();
        } else {
            return file.mkdirs();
        }
    }

    // 删除文件或空目录
    @JavascriptInterface
    public boolean delFile(String file_path) {
        File file = new File(file_path);
        // File.delete removes only empty directories, so a folder with contents returns false and
        // stays in place.
        return file.delete();
    }

    // 文件是否存在
    @JavascriptInterface
    public boolean fileExists(String file_path) {
        File file = new File(file_path);
        // True for directories as well as plain files.
        return file.exists();
    }

    // 保存本地图片到系统相册
    @JavascriptInterface
    public void saveImageToGallery(String pathName, String newFileName, String cbkTag) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The save runs on the main thread, and its outcome reaches script as "1" or "0"
                // under cbkTag.
                boolean ok = DjSaveGallery.getInstance().saveImageToGallery(pathName, newFileName);
                mContext.onDjAppJsBridgeCallback(cbkTag, ok ? "1" : "0");
            }
        });
    }

    // 请求保存图片到到系统相册权限
    @JavascriptInterface
    public void requestSaveGalleryPermission(String cbkTag) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity runs the permission request and invokes the callback once it has an
                // answer, which is relayed as "1" for true and "0" for false.
                mContext.requestSaveGalleryPermission(new DjSaveGallery.OnBoolCallback() {
                    @Override
                    public void onCallback(boolean ok) {
                        mContext.onDjAppJsBridgeCallback(cbkTag, ok ? "1" : "0");
                    }
                });
            }
        });
    }

    // 打开系统设置
    @JavascriptInterface
    public void openSystemSetting() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DjSaveGallery.getInstance().openSystemSetting();
            }
        });
    }

    // 原生弹框
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    // 微信登录
    @JavascriptInterface
    public void signInWechat(String cbkTag) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The login result string from DjWx is forwarded to script unchanged under cbkTag;
                // its format is defined by that helper.
                DjWx.getInstance().SignInWechat(new DjWx.OnDjLoginListener() {
                    @Override
                    public void onComplete(String data) {
                        mContext.onDjAppJsBridgeCallback(cbkTag, data);
                    }
                });
            }
        });
    }

    // 微信支付
    @JavascriptInterface
    public void payOnWechat(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign, String extData, String cbkTag) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All order fields are passed straight through, and the payment result string is
                // relayed unmodified under cbkTag.
                DjWx.getInstance().PayOnWechat(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign, extData, new DjWx.OnDjPayListener() {
                    @Override
                    public void onComplete(String data) {
                        mContext.onDjAppJsBridgeCallback(cbkTag, data);
                    }
                });
            }
        });
    }

    // 分享到微信，不指定图片
    @JavascriptInterface
    public void share(String title, String desc, String url, int scene) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty image path selects sharing without a picture; the helper takes the
                // image path before scene, the reverse of this bridge's parameter order.
                DjWx.getInstance().share(title, desc, url, "", scene);
            }
        });
    }

    // 分享到微信，使用指定图片
    @JavascriptInterface
    public void share(String title, String desc, String url, int scene, String image_path) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DjWx.getInstance().share(title, desc, url, image_path, scene);
            }
        });
    }

    // 微信分享图片
    @JavascriptInterface
    public void wechat_ShareImage(String file_path, int scene) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DjWx.getInstance().shareImage(file_path, scene);
            }
        });
    }

    // QQ 分享图片
    @JavascriptInterface
    public void QQ_ShareImage(String file_path, int scene) {
        DjQQ.getInstance().shareImage(file_path, scene);
    }

    // 打开 taptap 动态
    @JavascriptInterface
    public void taptap_Open(int a_lang_id) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The language is set before Open so that the page being opened can use it.
                DjTaptapSdk.getInstance().SetPreferredLanguage(a_lang_id);
                DjTaptapSdk.getInstance().Open();
            }
        });
    }

    // 打开 taptap 场景入口
    @JavascriptInterface
    public void taptap_OpenSceneEntry(int style, String sceneId) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TapMoment.openSceneEntry(style, sceneId);
            }
        });
    }

    // 设置 taptap 动态回调
    @JavascriptInterface
    public void taptap_SetCallback(String cbkTag) {
        // The callback is registered right away on the calling thread; each later event is sent to
        // script as JSON with keys code and msg under the same cbkTag, so that tag must stay
        // meaningful for as long as events can arrive.
        DjTaptapSdk.getInstance().SetTapMomentCallback(new DjTaptapSdk.OnTapMomentCallback() {
            @Override
            public void onCallback(int code, String msg) {
                JsonObject jo = new JsonObject();
                jo.addProperty("code", code);
                jo.addProperty("msg", msg);
                mContext.onDjAppJsBridgeCallback(cbkTag, jo.toString());
            }
        });
    }

    // 支付宝授权
    @JavascriptInterface
    public void alipay_AuthV2(String a_pid, String a_appid, String a_target_id, String a_sign, String cbkTag) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The authorisation and payment results from DjAlipay are returned to script as
                // raw strings under cbkTag, without any parsing here.
                DjAlipay.getInstance().AuthV2(a_pid, a_appid, a_target_id, a_sign, new DjAlipay.OnAuthListener() {
                    @Override
                    public void onComplete(String data) {
                        mContext.onDjAppJsBridgeCallback(cbkTag, data);
                    }
                });
            }
        });
    }

    // 支付宝支付
    @JavascriptInterface
    public void alipay_PayV2(String a_order_info, String cbkTag) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DjAlipay.getInstance().PayV2(a_order_info, new DjAlipay.OnPayListener() {
                    @Override
                    public void onComplete(String data) {
                        mContext.onDjAppJsBridgeCallback(cbkTag, data);
                    }
                });
            }
        });
    }

    // solarEngine 初始化
    @JavascriptInterface
    public void solarEngine_Init(String channelName) {
        // Analytics calls are forwarded directly without runOnUiThread; the json_property strings
        // are passed on as raw text to DjSolarEngineSdk.
        DjSolarEngineSdk.getInstance().initSolarEngine(channelName);
    }

    // 用来标识用户身份
    @JavascriptInterface
    public void solarEngine_onLogin(String accountID) {
        DjSolarEngineSdk.getInstance().onLogin(accountID);
    }

    // 退出登录
    @JavascriptInterface
    public void solarEngine_onLogout() {
        DjSolarEngineSdk.getInstance().onLogout();
    }

    // 发送注册成功事件
    @JavascriptInterface
    public void solarEngine_trackAppRegister(String json_property) {
        DjSolarEngineSdk.getInstance().trackAppRegister(json_property);
    }

    // 发送登陆成功事件
    @JavascriptInterface
    public void solarEngine_trackAppLogin(String json_property) {
        DjSolarEngineSdk.getInstance().trackAppLogin(json_property);
    }

    // 发送支付环节事件
    @JavascriptInterface
    public void solarEngine_trackPayStep(String json_property) {
        DjSolarEngineSdk.getInstance().trackPayStep(json_property);
    }

    // 发送订单状态事件
    @JavascriptInterface
    public void solarEngine_trackOrderStatus(String json_property) {
        DjSolarEngineSdk.getInstance().trackOrderStatus(json_property);
    }

    // 自定义事件
    @JavascriptInterface
    public void solarEngine_track(String event, String json_property) {
        DjSolarEngineSdk.getInstance().track(event, json_property);
    }

    // 广告注册事件
    @JavascriptInterface
    public void djDouyinAds_onEventRegister(String loginType, boolean success) {
        // Ad event calls are forwarded directly on the bridge thread with every argument
        // unchanged.
        DjDouyinAds.getInstance().onEventRegister(loginType, success);
    }

    // 广告充值事件
    @JavascriptInterface
    public void djDouyinAds_onEventPurchase(String provider, String productId, String productName, int productCount, String currency, String orderId, boolean success, int error_code) {
        DjDouyinAds.getInstance().onEventPurchase(provider, productId, productName, productCount, currency, orderId, success, error_code);
    }
}
