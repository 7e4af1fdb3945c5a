/*
 * Lazily created singleton that reads the oaid, vaid and aaid strings through MdidSdkHelper and
 * reports to an init callback within a bounded time. initSdk posts a two-second timer on the main
 * looper and then starts the SDK request. Whichever of the timer and the SDK listener first claims
 * the isHandled flag calls callback.onSuccess on the UI thread, and the other simply returns.
 * Success is reported in every case, so an empty identifier field is the only sign that no value
 * was read.
 */
package com.fenvitra.bcm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.concurrent.atomic.AtomicBoolean;

public class DjOaid implements IDjSdkBase {

    private static final int SDK_INIT_TIMEOUT = 2000; // 毫秒，超时时间
    private static DjOaid msInstance;
    private Activity mMainActivity = null;
    /**
     * Shared by the timer and the SDK listener; compareAndSet lets exactly one of them deliver the
     * callback.
     */
    private final AtomicBoolean isHandled = new AtomicBoolean(false); // 用于防止重复回调
    // 非常规手段，给外部进行屏蔽用的
    public boolean skipInit = false;
    public String oaid = "";
    public String vaid = "";
    public String aaid = "";

    // 私有化构造
    private DjOaid() {
    }

    public static DjOaid getInstance() {
        if (msInstance == null) {
            msInstance = new DjOaid();
        }
        return msInstance;
    }

    // 接口实现
    @Override
    public void initSdk(Activity activity, IOnInitSdkCallback callback) {
        mMainActivity = activity;
        // With skipInit set, neither the timer nor the SDK is started and success is reported
        // synchronously to the caller.
        if (skipInit) {
            isHandled.set(true);
            callback.onSuccess();
            return;
        }
        // 创建一个 Handler 用于处理超时逻辑
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // 2秒后执行，检查标志位
                if (!isHandled.compareAndSet(false, true)) {
                    return; // 如果已经处理过了（成功或失败），则直接返回
                }
                // 超时处理，在主线程回调
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reached only when the SDK listener has not answered within
                        // SDK_INIT_TIMEOUT, so the identifier fields keep whatever they held
                        // before.
                        callback.onSuccess(); // 超时也返回成功
                    }
                });
            }
        }, SDK_INIT_TIMEOUT); // 延迟执行

        MdidSdkHelper.InitSdk(
                activity.getApplicationContext(),
                false, // 不是调试模式
                new IIdentifierListener() {
                    @Override
                    public void OnSupport(boolean isSupport, IdSupplier oaidSupplier) {
                        if (!isHandled.compareAndSet(false, true)) {
                            return; // 如果已经处理过了（超时或再次回调），则直接返回
                        }
                        // The && short-circuits, so oaidSupplier is only queried when isSupport is
                        // true; otherwise the three fields stay as they were, empty strings on
                        // first use.
                        final boolean finalSuccess = isSupport && oaidSupplier.isSupported();
                        if (finalSuccess) {
                            oaid = oaidSupplier.getOAID();
                            vaid = oaidSupplier.getVAID();
                            aaid = oaidSupplier.getAAID();
                        }
                        mMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    }
                });
    }
}
