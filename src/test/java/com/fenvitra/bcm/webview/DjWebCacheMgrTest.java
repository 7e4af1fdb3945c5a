/*
 * Tests DjWebCacheMgr's hot update against a local HTTP server: files are downloaded or written
 * into a staging folder, djHotUpdate, beside the page root; names are queued to be moved in at
 * apply or deleted after it; and applyHotUpdateFile carries out both queues and then writes the
 * package's lastUpdateTime into the updateTime flag. setUp serves the entries of served by path,
 * launches the activity so that the page cache exists, and requires staging to be emptied, since
 * mgr is a singleton shared by every test. The last test shows that a failed apply leaves no flag,
 * so the next launch copies the page from assets again.
 */
package com.fenvitra.bcm.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvitra.bcm.DjMainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DjWebCacheMgrTest {
    /**
     * Set as the package's lastUpdateTime; the tests expect this number to be written into
     * updateTime.
     */
    private static final long UPDATE_TIME = 1700000000000L;
    /**
     * Request path to body; a path missing from the map gets a 404 with no body.
     */
    private final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    private String base;
    private DjWebAppInterface bridge;
    private File root;      // the page's root, where DjMainActivity loads index.html from
    private File staging;
    private DjWebCacheMgr mgr = DjWebCacheMgr.getInstance();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = UPDATE_TIME;
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = served.get(ex.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body follows, which the 404 case uses.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        startApp();
        // Staging sits in the same parent folder as the page root, in the files dir next to
        // djAppData.
        staging = new File(root.getParentFile(), "djHotUpdate");
        // Each test starts with an empty staging folder; the staging.list() check below depends on
        // it.
        assertTrue(mgr.cleanHotUpdate());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Starts the app as a device does; it prepares the page cache and registers the bridge.
    private void startApp() {
        DjMainActivity activity = Robolectric.buildActivity(DjMainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (DjWebAppInterface) shadowOf(webView).getJavascriptInterface("DjAppJsBridge");
        // The root is the folder that holds the loaded index.html, taken from the file: URL.
        root = new File(URI.create(shadowOf(webView).getLastLoadedUrl())).getParentFile();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the digest as positive, and %032x pads with zeros, so a
        // digest whose leading bytes are zero still gives 32 hex characters.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void hotUpdateThroughTheBridge() throws Exception {
        served.put("/v2/index.html", "<p>v2</p>");
        served.put("/v2/js/app.js", "start(2);");
        // old.js is placed in the root so that the apply can delete it.
        bridge.writeText(root + "/old.js", "start(1);");

        assertTrue(bridge.hotUpdate_downloadFile(base + "v2/index.html", "index.html", md5("<p>v2</p>")));
        assertTrue(bridge.hotUpdate_downloadFile(base + "v2/js/app.js", "js/app.js", md5("start(2);")));
        // A body whose md5 does not match is refused, so lib.js never reaches the root.
        assertFalse(bridge.hotUpdate_downloadFile(base + "v2/js/app.js", "js/lib.js", md5("other")));
        // hotUpdate_saveTextToFile stages text without any download.
        assertTrue(bridge.hotUpdate_saveTextToFile("version.json", "{\"v\":2}"));
        bridge.hotUpdate_pushMoveFileAtApply("index.html");
        bridge.hotUpdate_pushMoveFileAtApply("js/app.js");
        bridge.hotUpdate_pushMoveFileAtApply("version.json");
        bridge.hotUpdate_pushDeleteFileAfterApply("old.js");
        // The apply moves the three queued files into the root, keeping the js subfolder, then
        // deletes old.js.
        assertTrue(bridge.hotUpdate_applyHotUpdateFile());

        assertEquals("<p>v2</p>", bridge.readText(root + "/index.html"));
        assertEquals("start(2);", bridge.readText(root + "/js/app.js"));
        assertEquals("{\"v\":2}", bridge.readText(root + "/version.json"));
        assertNull(bridge.readText(root + "/old.js"));
        assertNull(bridge.readText(root + "/js/lib.js"));
        assertTrue(bridge.hotUpdate_clean());
        // hotUpdate_clean removes the staging folder itself, not only its contents.
        assertFalse(staging.exists());
    }

    @Test
    public void downloadKeepsOnlyABodyWithTheRightMd5() throws Exception {
        served.put("/a.js", "a();");
        // A wrong md5 and a 404 both return false and leave nothing in staging.
        assertFalse(mgr.downloadHotUpdateFile(base + "a.js", "a.js", md5("b();")));
        assertFalse(mgr.downloadHotUpdateFile(base + "missing.js", "a.js", md5("a();")));
        assertArrayEquals(new String[0], staging.list());

        // the md5 is compared without regard to case
        assertTrue(mgr.downloadHotUpdateFile(base + "a.js", "a.js", md5("a();").toUpperCase()));
        assertEquals("a();", read(new File(staging, "a.js")));
    }

    @Test
    public void applyMovesReplacesDeletesAndClearsTheLists() throws Exception {
        assertTrue(new File(root, "old").mkdirs());
        assertTrue(DjWebCacheInit.saveTextFile(new File(root, "old/x.js"), "x"));
        assertTrue(mgr.saveTextToHotUpdateFile("index.html", "new index"));
        // Saving a nested name creates the a/b folders inside staging, and the move keeps them
        // under the root.
        assertTrue(mgr.saveTextToHotUpdateFile("a/b/c.json", "{}"));
        mgr.pushMoveFileAtApplyHotUpdate("index.html");
        mgr.pushMoveFileAtApplyHotUpdate("a/b/c.json");
        // A delete entry may name a folder: old goes together with its x.js.
        mgr.pushDeleteFileAfterApplyHotUpdate("old");

        assertTrue(mgr.applyHotUpdateFile());
        assertEquals("new index", read(new File(root, "index.html")));
        assertEquals("{}", read(new File(root, "a/b/c.json")));
        assertFalse(new File(root, "old").exists());
        // updateTime holds the time as decimal text.
        assertEquals("" + UPDATE_TIME, read(new File(root.getParentFile(), "updateTime")));

        // the lists were cleared: applying again moves and deletes nothing
        assertTrue(mgr.applyHotUpdateFile());
        assertEquals("new index", read(new File(root, "index.html")));
    }

    @Test
    public void anInterruptedApplyMakesTheNextStartCopyTheAssetsAfresh() throws Exception {
        String asset = read(new File(root, "index.html"));
        assertTrue(mgr.saveTextToHotUpdateFile("index.html", "new index"));
        mgr.pushMoveFileAtApplyHotUpdate("index.html");
        // A name queued without a staged file makes the apply fail after index.html has already
        // moved in, so a partly applied root is left behind.
        mgr.pushMoveFileAtApplyHotUpdate("never-staged.js");

        assertFalse(mgr.applyHotUpdateFile());
        assertEquals("new index", read(new File(root, "index.html")));
        // A failed apply writes no updateTime flag.
        assertFalse(new File(root.getParentFile(), "updateTime").exists());

        // The missing flag makes this launch copy the assets over the root, replacing the
        // half-applied index.html, and write the flag again.
        startApp();
        assertEquals(asset, read(new File(root, "index.html")));
        assertEquals("" + UPDATE_TIME, read(new File(root.getParentFile(), "updateTime")));
    }
}
