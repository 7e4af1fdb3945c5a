/*
 * Drives the platform bridge calls, for sign-in, payment, sharing, opening a client and ad events,
 * through the bridge of a launched DjMainActivity and checks what comes back. start() launches the
 * given activity class and runs initExSDK, requiring code 0; await() then parses each new callback
 * script back into its tag and JSON result, and logs() collects ShadowLog messages for calls whose
 * results are only logged. Channel22Activity changes one asset read so that the ad entry joins the
 * SDK chain. resetStatics clears the init flag and the DjOaid singleton before each test.
 */
package com.fenvitra.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvitra.bcm.DjMainActivity;
import com.fenvitra.bcm.DjOaid;
import com.fenvitra.bcm.webview.DjWebAppInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformSdkTest {

    // A build whose version/sub_channel is "22", the one that puts the ad SDK in the chain.
    public static class Channel22Activity extends DjMainActivity {
        @Override
        public String ReadAssetsTextFile(String fileName) {
            // Only the sub_channel read is changed; every other asset is read as the build has it.
            return "version/sub_channel".equals(fileName) ? "22" : super.ReadAssetsTextFile(fileName);
        }
    }

    private DjMainActivity activity;
    private WebView webView;
    private DjWebAppInterface bridge;
    /**
     * The last script that await consumed, compared by reference so that only a newly evaluated
     * String counts.
     */
    private String lastSeen;

    @Before
    public void resetStatics() {
        // Statics outlive a test in the shared sandbox, as they would not outlive the process.
        DjMainActivity._inited_sdks = false;
        ReflectionHelpers.setStaticField(DjOaid.class, "msInstance", null);
    }

    // Launches the app and runs the page's initExSDK, as the page does first.
    private void start(Class<? extends DjMainActivity> cls) throws Exception {
        // buildActivity takes the subclass as well, so the same start serves both builds.
        activity = Robolectric.buildActivity(cls).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (DjWebAppInterface) shadowOf(webView).getJavascriptInterface("DjAppJsBridge");
        bridge.initExSDK("init");
        // A chain that does not answer code 0 fails the test here, before the call under test.
        assertEquals(0, await("init").getInt("code"));
    }

    // Runs the main looper as time passes until the page gets a new callback with this tag.
    private JSONObject await(String tag) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Idles first, then looks, so each round runs 100 ms of posted work before checking
            // for a new script.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js != lastSeen) {
                lastSeen = js;
                // The script has the form name("tag","json"); the text between the first '(' and
                // the last character, the closing ')', is parsed as a JSON array of two strings:
                // the tag and the result as JSON text.
                JSONArray args = new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "]");
                // A callback with another tag fails the test rather than being skipped.
                assertEquals(tag, args.getString(0));
                return new JSONObject(args.getString(1));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no callback " + tag);
    }

    private static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        // Keeps only each item's message text; level and tag are dropped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    private File file(String name) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        // A 3-byte file is enough for the share calls, which look only at whether the path exists.
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    @Test
    public void wechatSignInAnswersDenied() throws Exception {
        start(DjMainActivity.class);
        bridge.signInWechat("login");
        JSONObject data = await("login");
        // The sign-in answers with errCode -4, the state string and no code.
        assertEquals(-4, data.getInt("errCode"));
        assertEquals("dj_wx_login", data.getString("state"));
        assertFalse(data.has("code"));
    }

    @Test
    public void wechatPayAnswersUnpaidForItsOrder() throws Exception {
        start(DjMainActivity.class);
        // Arguments follow payOnWechat's parameter order; the answer echoes prepayId and extData
        // with errCode -2.
        bridge.payOnWechat("wxa", "p1", "prep1", "n1", "1700000000", "Sign=WXPay", "s1", "ext1", "pay");
        JSONObject data = await("pay");
        assertEquals(-2, data.getInt("errCode"));
        assertEquals("prep1", data.getString("prepayId"));
        assertEquals("ext1", data.getString("extData"));
    }

    @Test
    public void wechatPayWithoutPrepayIdFailsToSend() throws Exception {
        start(DjMainActivity.class);
        // An empty prepay id answers -3 instead.
        bridge.payOnWechat("wxa", "p1", "", "n1", "1700000000", "Sign=WXPay", "s1", "ext1", "pay");
        assertEquals(-3, await("pay").getInt("errCode"));
    }

    @Test
    public void wechatSharesLinkAndImage() throws Exception {
        start(DjMainActivity.class);
        String image = file("shot.png").getPath();
        // Two link shares, one of them with an image, and one image share, whose results are only
        // logged under DjWx.
        bridge.share("t", "d", "https://example.com/g", 0);
        bridge.share("t", "d", "https://example.com/g", 1, image);
        bridge.wechat_ShareImage(image, 0);
        shadowOf(Looper.getMainLooper()).idle();
        String all = String.join("\n", logs("DjWx"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // link responses: 2 here.
        assertEquals(2, all.split("onResp: webpage\\d+ \\{\"errCode\":0\\}", -1).length - 1);
        assertTrue(all.matches("(?s).*onResp: img\\d+ \\{\"errCode\":0\\}.*"));
    }

    @Test
    public void wechatShareOfMissingImageIsNotSent() throws Exception {
        start(DjMainActivity.class);
        // A missing file is logged as not sent and gets no response.
        bridge.wechat_ShareImage("/no/such.png", 0);
        shadowOf(Looper.getMainLooper()).idle();
        String all = String.join("\n", logs("DjWx"));
        assertTrue(all.contains("share not sent: img"));
        assertFalse(all.contains("onResp: img"));
    }

    @Test
    public void qqShareImageAnswersThroughActivityResult() throws Exception {
        start(DjMainActivity.class);
        String image = file("shot.png").getPath();
        bridge.QQ_ShareImage(image, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // The share is sent as an activity started for a result, whose intent carries the image
        // path as imageLocalUrl and cflag 2.
        assertEquals(10103, sent.requestCode);
        assertEquals(image, sent.intent.getStringExtra("imageLocalUrl"));
        assertEquals(2, sent.intent.getIntExtra("cflag", 0));
        // receiveResult hands the response back through the activity's result path; its outcome is
        // only logged under DjQQ.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
        assertTrue(logs("DjQQ").contains("onComplete: {\"ret\":0}"));
    }

    @Test
    public void taptapReportsOpenAndSceneEntry() throws Exception {
        start(DjMainActivity.class);
        // taptap_SetCallback sets the tag for later answers: opening answers 30000 with a msg
        // naming language=2, and the scene entry answers 70000 with a msg naming scene9.
        bridge.taptap_SetCallback("tap");
        bridge.taptap_Open(2);
        JSONObject data = await("tap");
        assertEquals(30000, data.getInt("code"));
        assertTrue(data.getString("msg").contains("language=2"));
        bridge.taptap_OpenSceneEntry(1, "scene9");
        data = await("tap");
        assertEquals(70000, data.getInt("code"));
        assertTrue(data.getString("msg").contains("scene9"));
    }

    @Test
    public void alipayAuthIsNotAuthorised() throws Exception {
        start(DjMainActivity.class);
        // Auth answers resultStatus 6001 and no authCode; the pay call below answers 6001 as well.
        bridge.alipay_AuthV2("2088", "2021", "t1", "sign=abc", "auth");
        JSONObject data = await("auth");
        assertEquals("6001", data.getString("resultStatus"));
        assertFalse(data.has("authCode"));
    }

    @Test
    public void alipayPayIsUnpaid() throws Exception {
        start(DjMainActivity.class);
        bridge.alipay_PayV2("app_id=2021&biz_content=%7B%7D&sign=abc", "pay");
        assertEquals("6001", await("pay").getString("resultStatus"));
    }

    @Test
    public void adEventsReachTheAdSdkOnChannel22() throws Exception {
        start(Channel22Activity.class);
        // Each ad event is logged under AppLog as a word followed by a JSON object; the last two
        // entries are register and purchase, in call order.
        bridge.djDouyinAds_onEventRegister("wechat", true);
        bridge.djDouyinAds_onEventPurchase("alipay", "gem6", "Gems", 1, "CNY", "o1", false, 4000);
        List<String> events = logs("AppLog");
        JSONObject reg = new JSONObject(events.get(events.size() - 2).substring("register ".length()));
        assertEquals("wechat", reg.getString("method"));
        assertEquals("yes", reg.getString("is_success"));
        // Booleans appear as "yes" or "no", and the purchase's last argument appears as
        // error_code.
        JSONObject pur = new JSONObject(events.get(events.size() - 1).substring("purchase ".length()));
        assertEquals("o1", pur.getString("order_id"));
        assertEquals("no", pur.getString("is_success"));
        assertEquals(4000, pur.getInt("error_code"));
    }
}
