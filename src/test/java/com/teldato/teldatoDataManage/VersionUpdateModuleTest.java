/*
 * Robolectric tests that drive the VersionUpdateModule Cordova plugin through a real MainActivity.
 * setUp builds the activity, takes the plugin from the web view's plugin manager, and starts a
 * local HTTP server. The server returns a fixed random payload at /update.apk and 404 for any
 * other path. Each test calls execute with an action and reads the PluginResult that the Answer
 * callback keeps. Download tests run the plugin's AsyncTask on a private executor, drain the main
 * looper, and parse every sendData call that the PageWebView shadow recorded.
 */
package com.teldato.teldatoDataManage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.teldato.teldatoDataManage.modules.VersionUpdateModule;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VersionUpdateModuleTest.PageWebView.class)
public class VersionUpdateModuleTest {
    /**
     * The tests expect the saved file name, the provider authority and the settings URI all to be
     * built from this id.
     */
    private static final String PACKAGE = "com.teldato.teldatoDataManage";
    /**
     * Signature that archiveSignedWith gives to the installed app; an archive signed with the same
     * bytes is expected to install.
     */
    private static final Signature APP_SIGNATURE = new Signature(new byte[]{1, 2, 3});

    /** Records every URL the web view loads, so each sendData call of a download can be read. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static so the shadow and the tests share one list. It outlives each test, so setUp and
         * download clear it.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calls through so the web view still loads the page after the URL is recorded.
            super.loadUrl(url);
        }
    }

    /** Keeps what the plugin answers instead of handing it to the page. */
    static class Answer extends CallbackContext {
        PluginResult result;

        Answer() {
            // The callback id is arbitrary and no web view is given, because the override below
            // never forwards the result.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Only the latest result is kept; each new result replaces the one before.
            result = pluginResult;
        }
    }

    private MainActivity activity;
    private CordovaPlugin plugin;
    private HttpServer server;
    /**
     * 300 × 1024 = 307200 bytes, large enough that a download reports more than ten progress
     * steps.
     */
    private final byte[] update = new byte[300 * 1024];

    @Before
    public void setUp() throws Exception {
        // Cleared before the activity is built, so index 0 is the first page load of this test.
        PageWebView.loaded.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView view = activity.findViewById(100);
        // Looked up by its registered service name; startsWithThePluginFromConfigXml checks its
        // type.
        plugin = view.getCordovaWebView().getPluginManager().getPlugin("VersionUpdateModule");
        // The fixed seed gives the same bytes on every run, so the saved file can be compared byte
        // for byte.
        new Random(1).nextBytes(update);
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/update.apk");
            // A length of -1 tells HttpServer that no body follows, so a 404 carries no content,
            // while a 200 declares the exact 307200 bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? update.length : -1);
            exchange.getResponseBody().write(found ? update : new byte[0]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once so the next setUp can bind a fresh server.
        server.stop(0);
    }

    private Answer call(String action, Object... args) throws Exception {
        Answer answer = new Answer();
        // execute must return true for a known action; the varargs become the plugin's JSON
        // arguments.
        assertTrue(plugin.execute(action, new JSONArray(args), answer));
        return answer;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ShadowPackageManager packageManager() {
        return shadowOf(activity.getPackageManager());
    }

    /** Runs updateVersion with both permissions given and returns the JSON objects sent to the page. */
    private List<JSONObject> download(String url) throws Exception {
        // Sets every precondition the failure tests show the plugin checks, plus mounted external
        // storage.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        packageManager().setCanRequestPackageInstalls(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The plugin's AsyncTask runs on this single worker, so shutting the worker down and
        // awaiting it waits for the download.
        ShadowPausedAsyncTask.overrideExecutor(worker);
        PageWebView.loaded.clear();
        Answer answer = call("updateVersion", url);
        // The callback answer is set during execute; download progress arrives separately through
        // the web view.
        assertEquals("success", answer.result.getStrMessage());
        worker.shutdown();
        // Waits for the download thread, with 20 seconds as the limit for a hung request.
        assertTrue(worker.awaitTermination(20, TimeUnit.SECONDS));
        // Runs the progress and completion callbacks the task posted to the main looper, so every
        // sendData URL is recorded before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> sent = new ArrayList<>();
        for (String loaded : PageWebView.loaded) {
            assertTrue(loaded, loaded.startsWith("javascript:sendData(") && loaded.endsWith(");"));
            // Strips the 20 characters of "javascript:sendData(" and the trailing ");", so
            // javascript:sendData({...}); becomes {...}.
            sent.add(new JSONObject(loaded.substring(20, loaded.length() - 2)));
        }
        return sent;
    }

    /** Makes the downloaded archive read as this package, signed with the given signature. */
    private void archiveSignedWith(Signature signature) throws Exception {
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.signatures = new Signature[]{signature};
        // Makes the package manager report this archive info for the saved file's path.
        packageManager().setPackageArchiveInfo(savedFile().getAbsolutePath(), archive);
        // Gives the installed package the signature that the archive is compared against.
        packageManager().getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[]{APP_SIGNATURE};
        // Registers an activity for ACTION_VIEW on the archive MIME type, so an install intent has
        // something to resolve to.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "Installer");
        packageManager().addActivityIfNotPresent(installer);
        packageManager().addIntentFilterForActivity(installer,
                new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive"));
    }

    private File savedFile() {
        // The plugin is expected to save the download here, under the download folder of external
        // storage.
        return new File(Environment.getExternalStorageDirectory(), "download/" + PACKAGE + ".apk");
    }

    @Test
    public void startsWithThePluginFromConfigXml() {
        assertTrue(plugin instanceof VersionUpdateModule);
        // The list was cleared before the activity was built, so its first entry is the start
        // page.
        assertTrue(PageWebView.loaded.get(0).endsWith("index.html"));
    }

    @Test
    public void getVersionCodeAnswersTheVersionName() throws Exception {
        assertEquals("1.0.0", call("getVersionCode").result.getStrMessage());
    }

    @Test
    public void getBuildCodeAnswersTheVersionCode() throws Exception {
        // getMessage is used because the version code is sent as a number; getMessage renders it
        // as text.
        assertEquals("10", call("getBuildCode").result.getMessage());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // An unknown action makes execute return false, which Cordova reports as an invalid
        // action.
        assertFalse(plugin.execute("deleteAll", new JSONArray(), new Answer()));
    }

    @Test
    public void updateWithoutStoragePermissionFailsAndAsksForIt() throws Exception {
        assertEquals("failure", call("updateVersion", url("/update.apk")).result.getStrMessage());
        // Both storage permissions are expected in one request, write before read.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void updateWithoutUnknownSourcesFailsAndOffersTheSettings() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Installs from unknown sources are refused, so the dialog path is taken instead of a
        // download.
        packageManager().setCanRequestPackageInstalls(false);
        assertEquals("failure", call("updateVersion", url("/update.apk")).result.getStrMessage());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("提醒", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button should open the per-app unknown-sources settings, scoped by a
        // package URI and started as a new task.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A second call shows a new dialog, and its negative button only dismisses it without
        // starting anything.
        call("updateVersion", url("/update.apk"));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        archiveSignedWith(APP_SIGNATURE);
        List<JSONObject> sent = download(url("/update.apk"));
        // The saved file must match the served bytes exactly.
        assertArrayEquals(update, Files.readAllBytes(savedFile().toPath()));
        // The last message is the completion message; every earlier one must be a progress step.
        JSONObject end = sent.remove(sent.size() - 1);
        assertEquals("{\"progress\":\"100\",\"status\":\"DOWNLOAD_END\",\"value\":\"2\"}", end.toString());
        assertTrue(sent.size() > 10);
        int last = 0;
        for (JSONObject progress : sent) {
            assertEquals("DOWNLOADING", progress.getString("status"));
            assertEquals("1", progress.getString("value"));
            // Progress must strictly increase, so each percentage is reported only once.
            assertTrue(progress.getInt("progress") > last);
            last = progress.getInt("progress");
        }
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent must carry a content URI from the app's provider, and the installer
        // is given read access to it.
        assertEquals("content://" + PACKAGE + ".provider/external/download/" + PACKAGE + ".apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        assertEquals(flags, install.getFlags() & flags);
    }

    @Test
    public void updateSignedByAnotherKeyIsNotInstalled() throws Exception {
        // The archive is signed by a different key, so a failure toast is expected and no
        // installer starts.
        archiveSignedWith(new Signature(new byte[]{9}));
        download(url("/update.apk"));
        assertEquals("安装失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void badUrlsReportADownloadError() throws Exception {
        String error = "{\"progress\":\"100\",\"status\":\"DOWNLOAD_ERROR\",\"value\":\"4\"}";
        // An empty URL and a 404 both make the first message sent a DOWNLOAD_ERROR message.
        assertEquals(error, download("").get(0).toString());
        assertEquals(error, download(url("/missing.apk")).get(0).toString());
    }
}
