/*
 * Drives DjMainActivity under Robolectric through the same bridge object the page gets, and checks
 * each bridge call's return value or the script the activity evaluates in the WebView. start()
 * resets the SDK-init flag and the DjOaid singleton, fixes the package's update time, builds the
 * activity and takes the WebView and the bridge from its content view; every test then works on
 * those fields. awaitCallback() is the shared wait: it moves the main looper's clock forward until
 * the last evaluated script is a new one, so successive calls return successive callbacks in
 * order. Tests that need the SDK chain set up call initExSDK and take its callback first.
 */
package com.fenvitra.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvitra.bcm.webview.DjWebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DjMainActivityTest {

    private Application app;
    private DjMainActivity activity;
    private WebView webView;
    private DjWebAppInterface bridge;
    /**
     * The last script that awaitCallback returned; it is compared by reference, so only a newly
     * evaluated String object counts as a new callback.
     */
    private String seen;

    @Before
    public void start() throws Exception {
        // Statics outlive a test in the shared sandbox, as they would not outlive the process.
        DjMainActivity._inited_sdks = false;
        // Clears the DjOaid singleton by reflection so that this test's init builds it again and
        // the id checks see only this test's values.
        ReflectionHelpers.setStaticField(DjOaid.class, "msInstance", null);
        app = RuntimeEnvironment.getApplication();
        // The package's lastUpdateTime is the value the page cache writes into its updateTime flag
        // (see DjWebCacheMgrTest), so setting it before setup() fixes what this launch compares
        // and writes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1000;
        // setup() runs create, start and resume, so the page is loaded and the bridge is
        // registered before the next lines read them.
        activity = Robolectric.buildActivity(DjMainActivity.class).setup().get();
        // The WebView is taken as the first child of the content view, so these tests depend on it
        // staying the activity's top view.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (DjWebAppInterface) shadowOf(webView).getJavascriptInterface("DjAppJsBridge");
    }

    // Runs the main looper as time passes until the page gets a new callback, and returns it.
    private String awaitCallback() throws InterruptedException {
        // 100 rounds of 100 ms of looper time each: about 10 s of shadow time and at least 2 s of
        // real sleep, which gives any other thread time to post its result; null means no new
        // script arrived.
        for (int i = 0; i < 100; i++) {
            String now = shadowOf(webView).getLastEvaluatedJavascript();
            if (now != null && now != seen) {
                // Records the script so that the next wait does not return it again.
                return seen = now;
            }
            // idleFor moves the shadow clock forward and runs every task that falls due, delayed
            // ones included.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void launchShowsTheCachedPageWithItsBridge() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file://" + new File(app.getFilesDir(), "djAppData/index.html"), url);
        assertTrue(new File(url.substring(7)).isFile());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(app.getPackageName(), bridge.getAppPackageName());
        // An empty flag file, as an interrupted write leaves it, rebuilds the cache at the next launch.
        Files.write(new File(app.getFilesDir(), "updateTime").toPath(), new byte[0]);
        assertTrue(new File(url.substring(7)).delete());
        // A second launch in the same sandbox; only its effect on the files is checked, not the
        // activity itself.
        Robolectric.buildActivity(DjMainActivity.class).setup();
        assertTrue(new File(url.substring(7)).isFile());
    }

    @Test
    public void initExSdkHandsItsJsonToThePageAndFillsTheIds() throws Exception {
        bridge.initExSDK("init");
        // The callback calls onDjAppJsBridgeCallback with the tag and the result JSON as a second
        // string argument, so the JSON's quotes are escaped twice: once inside the JS string and
        // once in this Java literal.
        assertEquals("onDjAppJsBridgeCallback(\"init\",\"{\\\"code\\\":0,\\\"msg\\\":\\\"sdk初始化成功\\\",\\\"errid\\\":0,\\\"errmsg\\\":\\\"\\\"}\")",
                awaitCallback());
        // After an init that does not skip the id step, the OAID is no longer empty.
        assertFalse(bridge.getOAID().isEmpty());
        // A second call finds the chain done and answers at once.
        bridge.initExSDK("again");
        assertTrue(awaitCallback().contains("sdk已经初始化"));
    }

    @Test
    public void initExSdkAfterAFailureStartsAgainFromTheFailedSdk() throws Exception {
        // An SDK that fails its first start and succeeds its second heads the chain.
        int[] starts = {0};
        // A one-entry chain put in the activity's _lst_sdk field by reflection, so initExSDK runs
        // only this entry; the lambda receives the activity and a callback, and starts counts its
        // runs: the first reports fail code 7, later ones succeed.
        ArrayList<IDjSdkBase> chain = new ArrayList<>();
        chain.add((main, cb) -> {
            if (starts[0]++ == 0) {
                cb.onFail(7, "offline");
            } else {
                cb.onSuccess();
            }
        });
        ReflectionHelpers.setField(activity, "_lst_sdk", chain);
        bridge.initExSDK("init");
        // The fail code reaches the page as errid in the answer JSON.
        assertTrue(awaitCallback().contains("\\\"errid\\\":7"));
        bridge.initExSDK("retry");
        assertTrue(awaitCallback().contains("sdk初始化成功"));
        // Exactly two starts, one that failed and one on retry; a retry that went past the failed
        // entry would leave the count at 1.
        assertEquals(2, starts[0]);
    }

    @Test
    public void skippedOaidLeavesTheIdsEmpty() throws Exception {
        // The flag is set before init: the chain still answers code 0, but OAID and AAID come back
        // as empty strings rather than null.
        bridge.setInitSkipOaid(true);
        bridge.initExSDK("init");
        assertTrue(awaitCallback().contains("\\\"code\\\":0"));
        assertEquals("", bridge.getOAID());
        assertEquals("", bridge.getAAID());
    }

    @Test
    public void deviceAndAppInfo() {
        // A device answers the System read of this moved key from Secure; the shadow keeps them apart.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        // The bridge and the activity both read the value stored under Settings.System.
        assertEquals("a1b2", bridge.getAndroidID());
        assertEquals("a1b2", activity.GetAndroidID());
        assertEquals(android.os.Build.BRAND, bridge.getBrand());
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, bridge.getOsDesc());
        // The version code is returned as a string.
        assertEquals("1", bridge.getAppPackageVersionCode());
    }

    @Test
    public void appStringsComeFromAssetsAndHideSplashOnce() {
        // getAppStr answers "" for a key with no value rather than null; hideSplash answers "" on
        // its first read and "1" on the next one.
        assertEquals("bcm_official", bridge.getAppStr("tracker"));
        assertEquals("1", bridge.getAppStr("sub_channel"));
        assertEquals("", bridge.getAppStr("nothing"));
        assertEquals("", bridge.getAppStr("hideSplash"));
        assertEquals("1", bridge.getAppStr("hideSplash"));
    }

    @Test
    public void storageSetsReadsListsAndRemoves() {
        String file = new File(app.getFilesDir(), "save.json").getPath();
        // Storage files are JSON key/value maps addressed by path: getStorageItem wraps one key in
        // an object ({} when the key is absent), getStorageKeys lists the keys, and setting a key
        // to null removes it, as its absence from the list shows.
        bridge.setStorageItem(file, "lv", "3");
        bridge.setStorageItem(file, "name", "x");
        assertEquals("{\"lv\":\"3\"}", bridge.getStorageItem(file, "lv"));
        bridge.setStorageItem(file, "name", null);
        assertEquals("[\"lv\"]", bridge.getStorageKeys(file));
        assertEquals("{}", bridge.getStorageItem(file, "name"));
    }

    @Test
    public void filesAndBase64RoundTrip() throws Exception {
        // Paths are absolute, built under getStorageDir; makeDir returns true here while creating
        // both d and e.
        File dir = new File(bridge.getStorageDir(), "d/e");
        assertTrue(bridge.makeDir(dir.getPath()));
        String text = new File(dir, "a.txt").getPath();
        bridge.writeText(text, "héllo\nworld");
        // The text keeps its non-ASCII letter and its newline on the way through the file.
        assertEquals("héllo\nworld", bridge.readText(text));
        assertEquals("[\"a.txt\"]", bridge.listDir(dir.getPath()));
        String bin = new File(dir, "b.bin").getPath();
        // saveBase64ToFile writes the decoded bytes, 4 of them by the check below, and
        // loadBase64FromFile gives back the same Base64 text.
        assertTrue(bridge.saveBase64ToFile(bin, "AAEC/w=="));
        assertEquals(4, Files.readAllBytes(new File(bin).toPath()).length);
        assertEquals("AAEC/w==", bridge.loadBase64FromFile(bin));
        // A missing file loads as null, not as an empty string.
        assertNull(bridge.loadBase64FromFile(bin + ".none"));
        assertTrue(bridge.delFile(bin));
        assertFalse(bridge.fileExists(bin));
        // delFile on the directory returns false; a.txt is still inside it.
        assertFalse(bridge.delFile(dir.getPath()));
    }

    @Test
    public void soundPlaysPausesAndStops() throws Exception {
        bridge.initExSDK("init");
        awaitCallback();
        // Every media source reports a 60 s duration, so the shadow player can prepare any path,
        // including index.html used here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // sound_play returns an id string that the other sound_ calls take; a null path gives a
        // null id, as the last check shows.
        String id = bridge.sound_play(new File(app.getFilesDir(), "djAppData/index.html").getPath(), 1, 0);
        // Runs the work that the play call posted to the main looper, so the player is no longer
        // stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.sound_checkIsStop(id));
        bridge.sound_pause(id);
        bridge.sound_resume(id);
        bridge.sound_setVolume(id, 50000);
        // The volume is read back unchanged, so the bridge keeps the number as given.
        assertEquals(50000, bridge.sound_getVolume(id));
        bridge.sound_stop(id);
        assertTrue(bridge.sound_checkIsStop(id));
        assertNull(bridge.sound_play(null, 1, 0));
    }

    @Test
    public void galleryPermissionAndSave() throws Exception {
        bridge.initExSDK("init");
        awaitCallback();
        bridge.requestSaveGalleryPermission("perm");
        // Permission and save callbacks carry "1" or "0" as their second argument.
        assertEquals("onDjAppJsBridgeCallback(\"perm\",\"1\")", awaitCallback());
        bridge.saveImageToGallery(new File(app.getFilesDir(), "djAppData/index.html").getPath(), "p.png", "save");
        assertEquals("onDjAppJsBridgeCallback(\"save\",\"1\")", awaitCallback());
        // A path that does not exist answers "0" rather than throwing.
        bridge.saveImageToGallery("/no/such.png", "", "missing");
        assertEquals("onDjAppJsBridgeCallback(\"missing\",\"0\")", awaitCallback());
        bridge.openSystemSetting();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // openSystemSetting opens the app's details screen in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    }

    @Test
    public void galleryPermissionResultReachesThePageBeforeAndroid10() throws Exception {
        bridge.initExSDK("init");
        awaitCallback();
        // SDK_INT is changed only around the request so that the activity takes its branch for
        // levels below 29, which asks for WRITE_EXTERNAL_STORAGE; the finally sets 35 again so
        // that later calls run at that level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            bridge.requestSaveGalleryPermission("perm");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand with request code 2, as the system would after its
        // dialog, and the page receives "0".
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("onDjAppJsBridgeCallback(\"perm\",\"0\")", awaitCallback());
    }

    @Test
    public void toastAndUrl() {
        bridge.showToast("hi");
        // showToast shows the page's text as given.
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        bridge.openURL("https://example.com/x");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // openURL starts an ACTION_VIEW intent that carries the link as its data.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/x", intent.getDataString());
        // A link that no app opens leaves the page running.
        shadowOf(app).checkActivities(true);
        bridge.openURL("");
    }
}
