/*
 * Hosts the app's page in a WebView inside the entry activity and brings up a list of SDK
 * singletons one at a time before reporting the outcome. initExSDKs fills the list, _initSDKs
 * starts the SDK at index 0 and on success removes it and calls itself again, and _OnInitSdkResp
 * hands the result to the stored callback and then clears it. Page script reaches native code
 * through the object registered as DjAppJsBridge, and native results go back to the page through
 * onDjAppJsBridgeCallback. Permission and activity results are forwarded to the DjSaveGallery and
 * DjQQ singletons.
 */
package com.fenvitra.bcm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.fenvitra.platform.QQ.DjQQ;
import com.fenvitra.platform.SolarEngine.DjSolarEngineSdk;
import com.fenvitra.platform.alipay.DjAlipay;
import com.fenvitra.platform.bytedance.DjDouyinAds;
import com.fenvitra.platform.taptap.DjTaptapSdk;
import com.fenvitra.platform.weixin.DjWx;
import com.fenvitra.bcm.webview.DjWebAppInterface;
import com.fenvitra.bcm.webview.DjWebCacheInit;

import io.dcloud.PandoraEntryActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DjMainActivity extends PandoraEntryActivity {

    public static String TAG = "DjMainActivity";

    /**
     * Receives the final result of an initialization run. code is 0 on success or 1 when an SDK
     * failed, and errid and errmsg come from that SDK's failure.
     */
    public interface OnInitSdkCallback {
        void onCallback(int code, String msg, int errid, String errmsg);
    }

    /**
     * Set before the first SDK starts, so it already reads true while a run is still in progress.
     * Being static, it lasts for the life of the process.
     */
    public static boolean _inited_sdks = false;
    /**
     * Holds the SDKs still waiting in order. The head is either the one now running or the one
     * that last failed.
     */
    private ArrayList<IDjSdkBase> _lst_sdk = new ArrayList<IDjSdkBase>();
    private OnInitSdkCallback _init_sdk_callback = null;
    private boolean _init_sdk_failed = false;

    private static final int REQUEST_READ_PHONE_STATE = 1;
    private static final int REQUEST_SAVE_GALLERY = 2;
    private WebView mWebView;

    private static int INIT_SDK_ERROR_success = 0;
    private static int INIT_SDK_ERROR_sdk_init_fail = 1;

    public void initExSDKs(OnInitSdkCallback cb) {
        _init_sdk_callback = cb;
        // The flag is static while the list belongs to this instance. An empty list means the
        // chain finished, so success is reported at once. After a failure the chain starts again
        // from the SDK that failed. Otherwise a chain is still pending, and its eventual result
        // goes to the callback just stored.
        if (_inited_sdks) {
            if (_lst_sdk.isEmpty()) {
                _OnInitSdkResp(INIT_SDK_ERROR_success, "sdk已经初始化", 0, "");
            } else if (_init_sdk_failed) {
                _init_sdk_failed = false;
                _initSDKs();
            }
            return;
        }
        _inited_sdks = true;

        _lst_sdk.add(DjSolarEngineSdk.getInstance());
        _lst_sdk.add(DjStorage.getInstance());
        _lst_sdk.add(DjOaid.getInstance());
        _lst_sdk.add(DjSaveGallery.getInstance());
        _lst_sdk.add(DjSound.getInstance());
        _lst_sdk.add(DjWx.getInstance());
        _lst_sdk.add(DjTaptapSdk.getInstance());
        _lst_sdk.add(DjAlipay.getInstance());
        _lst_sdk.add(DjQQ.getInstance());
        // If the asset cannot be opened, this is null, which does not equal "22", so the extra SDK
        // is left out.
        String subChannel = ReadAssetsTextFile("version/sub_channel");
        if("22".equals(subChannel)){
            _lst_sdk.add(DjDouyinAds.getInstance());
        }

        // SDKs are initialized whether or not the permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            _initSDKs();
        } else {
            _initSDKs();
        }
    }

    /**
     * Example with three SDKs: A succeeds and is removed, B succeeds and is removed, and C fails.
     * The list then holds only C, and the callback gets code 1. Each step starts only from the
     * previous SDK's onSuccess, so the run moves at the pace of the SDKs' own callbacks.
     */
    private void _initSDKs() {
        if (_lst_sdk.isEmpty()) {
            _OnInitSdkResp(INIT_SDK_ERROR_success, "sdk初始化成功", 0, "");
            return;
        }

        IDjSdkBase idjSdkBase = _lst_sdk.get(0);
        idjSdkBase.initSdk(this, new IDjSdkBase.IOnInitSdkCallback() {

            @Override
            public void onSuccess() {
                // An SDK is removed only after it succeeds. A failed one therefore stays at the
                // head, so a retry resumes from it.
                _lst_sdk.remove(0);
                _initSDKs();
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                // The chain stops here: the failed SDK stays at index 0, and the later ones start
                // only when initExSDKs is called again.
                _init_sdk_failed = true;
                _OnInitSdkResp(INIT_SDK_ERROR_sdk_init_fail, "sdk初始化失败", errcode, errmsg);
            }
        });
    }

    /**
     * Each stored callback receives at most one result, because it is read and cleared before it
     * runs. A result that arrives with no callback waiting is only logged, and the JSON object is
     * built only for that log line.
     */
    private void _OnInitSdkResp(int code, String msg, int errcode, String errmsg) {
        if (code != INIT_SDK_ERROR_success) {
            Log.e(TAG, "_OnInitSdkResp: " + code + " : " + msg + " : " + errcode + " : " + errmsg);
        }

        JSONObject param = new JSONObject();
        try {
            param.put("code", code);
            param.put("msg", msg);
            param.put("errid", errcode);
            param.put("errmsg", errmsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "_OnInitSdkResp: " + param.toString());
        OnInitSdkCallback cb = _init_sdk_callback;
        _init_sdk_callback = null;
        if (cb != null) {
            cb.onCallback(code, msg, errcode, errmsg);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page, the cache and the JS bridge are all attached to this WebView, and
        // onDjAppJsBridgeCallback later evaluates script in it.
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new DjWebAppInterface(this), "DjAppJsBridge");
        setContentView(mWebView);
        // A failed cache setup is only logged. The load below still points at index.html under
        // DjWebCacheInit.cacheDir.
        if (!DjWebCacheInit.initWebCache(this, getFilesDir())) {
            Log.e(TAG, "initWebCache failed");
        }
        mWebView.loadUrl("file://" + DjWebCacheInit.cacheDir + "/index.html");
    }

    // 把结果交给页面的回调函数
    public void onDjAppJsBridgeCallback(String cbkTag, String data) {
        // JSONObject.quote turns both values into string literals, so quotes inside them cannot
        // end the literal early. For example, tag a and data x"y give
        // onDjAppJsBridgeCallback("a","x\"y").
        final String script = "onDjAppJsBridgeCallback(" + JSONObject.quote(cbkTag) + "," + JSONObject.quote(data) + ")";
        // WebView calls must run on the UI thread, and this method may be called from another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * The request code passed here is the one that onRequestPermissionsResult matches to route the
     * answer back.
     */
    public void requestSaveGalleryPermission(DjSaveGallery.OnBoolCallback cb) {
        DjSaveGallery.getInstance().requestSaveGalleryPermission(cb, REQUEST_SAVE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is forwarded after the superclass sees it, whatever its
        // requestCode.
        DjQQ.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the whole process when the activity is destroyed. This also drops static state such
        // as _inited_sdks.
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_SAVE_GALLERY) {
            // An empty grantResults array counts as denied.
            DjSaveGallery.getInstance().onSaveGalleryPermissionResp(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public String GetAndroidID() {
        // 获取 Android ID
        return Settings.System.getString(this.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the asset's text with lines joined by \n and no trailing newline. An empty file
     * gives "", and a file that cannot be opened or read gives null. Because readLine strips both
     * \n and \r\n, Windows line endings come back as \n.
     */
    public String ReadAssetsTextFile(String fileName) {
        AssetManager assetManager = getApplicationContext().getAssets();
        BufferedReader bf = null;
        InputStreamReader isr = null;
        InputStream is = null;
        StringBuilder sb = null;
        try {
            is = assetManager.open(fileName);
            isr = new InputStreamReader(is);
            bf = new BufferedReader(isr);
            sb = new StringBuilder();
            String line = bf.readLine();
            if (line != null) {
                sb.append(line);
            }
            while ((line = bf.readLine()) != null) {
                sb.append("\n" + line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // a read error discards any partial content
            sb = null;
        } finally {
            // 释放资源
            if (bf != null) {
                // The readers are closed in reverse order of opening. Each close has its own try,
                // so one failing close does not skip the others.
                try {
                    bf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb == null ? null : sb.toString();
    }
}
