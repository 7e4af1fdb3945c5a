/*
 * Runs the main activity's startup sequence: sets up device paths and image loaders, reports a
 * startup event, parses the launch intent, builds the log tag, then hands intent handling to a
 * callback built on this runnable.
 */
package io.dcloud;

import android.os.Bundle;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.splash.SplashTracker;

class InitRunnable implements Runnable {

    final MainActivity mainActivity;
    final Bundle bundle;

    InitRunnable(MainActivity activity, Bundle bundle) {
        mainActivity = activity;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        // 初始化路径
        DeviceInfo.initPath(mainActivity.that);
        ImageLoaderUtil.initImageLoader(mainActivity.that);
        ImageLoaderUtil.initImageLoaderL(mainActivity.that);
        EventReporter.report(mainActivity, null, "ba_pull", null);
        // Parsing comes before the tag and log lines below, which read appId.
        mainActivity.parseIntent(mainActivity.getIntent());
        // log tag is derived from the app id
        mainActivity.logTag = "Main_Path_" + mainActivity.appId;
        SplashTracker.record("Main_App");
        Logger.d(mainActivity.logTag, "onCreate appid=" + mainActivity.appId);
        // Intent handling runs last, once paths, image loaders and the log tag are in place; the
        // callback receives this runnable.
        mainActivity.handleIntent(new InitCallback(this));
    }
}
