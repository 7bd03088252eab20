/*
 * Drives MainActivity under Robolectric through the first-run privacy consent dialog, the WebView
 * game setup, interception of module requests, the JavaScript bridge's save slots and backups, the
 * quit and piracy exits, activation errors and JavaScript alerts. A class-wide security manager
 * turns System.exit into a recorded status plus an exception, so exit paths can be asserted
 * without stopping the test JVM. Tests that need the game call startGame, which stores consent
 * before launching so the dialog is skipped. The dialog tests call start on the empty preferences
 * Robolectric gives each test. Bridge methods are called directly on the registered interface
 * object, with no page running.
 */
package com.jalvebex.demo;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Asset URL prefix that the game's pages are expected under; index.html below it is the page
     * the WebView must load.
     */
    private static final String WWW = "file:///android_asset/www/";
    /**
     * Written by checkExit and cleared by assertExits; null means no exit was attempted.
     */
    private static Integer exitStatus;

    @BeforeClass
    public static void catchExit() {
        // checkPermission is left empty so that installing this manager does not make other
        // permission-checked operations in Robolectric or the tests throw.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing after recording the status makes System.exit return control to the
                // caller instead of halting the JVM.
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterClass
    public static void allowExit() {
        // Without this, later test classes in the same JVM could not exit normally.
        System.setSecurityManager(null);
    }

    /**
     * Swallows the SecurityException thrown by checkExit, and any other RuntimeException, then
     * requires that exit(0) was attempted. If the action never exits, exitStatus stays null and
     * the assertion fails.
     */
    private static void assertExits(Runnable action) {
        exitStatus = null;
        try {
            action.run();
        } catch (RuntimeException expected) {
        }
        assertEquals(Integer.valueOf(0), exitStatus);
    }

    private static SharedPreferences prefs() {
        // The tests read the AGREE and ACTIVE flags from this preference file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("file", Context.MODE_PRIVATE);
    }

    private static MainActivity start() {
        // setup runs the activity through create, start and resume, so the dialog or the game page
        // already exists on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView startGame() {
        // Consent is committed before the activity starts so that its startup takes the game path
        // instead of showing the dialog.
        prefs().edit().putBoolean("AGREE", true).commit();
        return start().findViewById(R.id.webview);
    }

    private static MainActivity.JSInterface js(WebView webView) {
        // Null if the activity registered no object under this name.
        return (MainActivity.JSInterface) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), UTF_8);
    }

    private static void assertGameLoaded(WebView webView) {
        WebSettings settings = webView.getSettings();
        assertEquals(WWW + "index.html", shadowOf(webView).getLastLoadedUrl());
        // All four settings must be on; a single false fails this one assertion.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                && settings.getAllowFileAccessFromFileURLs() && settings.getDatabaseEnabled());
        assertNotNull(js(webView));
    }

    @Test
    public void firstStartShowsPrivacyDialog() throws IOException {
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Non-cancelable, so back or an outside tap cannot dismiss it; only the buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("隐私政策授权提示", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // The dialog body must match assets/privacy.txt character for character.
        assertEquals(read(activity.getAssets().open("privacy.txt")),
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void agreeStoresConsentAndStartsGame() {
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("AGREE", false));
        assertGameLoaded(activity.findViewById(R.id.webview));
        // The fullscreen bit must be set on the decor view once the game starts.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void disagreeExits() {
        start();
        View disagree = ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree);
        assertExits(disagree::performClick);
    }

    @Test
    public void laterStartGoesStraightToGame() {
        WebView webView = startGame();
        // Null here relies on Robolectric clearing the latest dialog between tests.
        assertNull(ShadowDialog.getLatestDialog());
        assertGameLoaded(webView);
    }

    private static WebResourceRequest get(String url) {
        // Only getUrl varies; a null url yields a null Uri, which exercises the interceptor's null
        // handling.
        return new WebResourceRequest() {
            public Uri getUrl() { return url == null ? null : Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void loaderRequestsAreIntercepted() throws IOException {
        WebView webView = startGame();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String loader = read(client.shouldInterceptRequest(webView,
                get(WWW + "jfm_data/e7f55d0c5c025619a83116d79e4b3c5845d35c26c93f9866e185b1ca52125ef7.mjs")).getData());
        // The loader's served text must import the second module by a relative path.
        assertTrue(loader.contains("from \"./55070ceba3d61fd3e9301ccc1fe97521428eff6d7c0fde2ce2ec7b4b8a3356fc.mjs\""));
        String module = read(client.shouldInterceptRequest(webView,
                get(WWW + "jfm_data/55070ceba3d61fd3e9301ccc1fe97521428eff6d7c0fde2ce2ec7b4b8a3356fc.mjs")).getData());
        // The module's served bytes must equal those of a differently named asset file, so the
        // client maps the requested name to another asset.
        assertEquals(read(webView.getContext().getAssets()
                .open("www/jfm_data/494ed8445d1f5dc547ca5c4dd15a8c35d6c81a14ce4991803a6ed903dc2d10a8")), module);
        // Unhandled URLs, including a null one, must return null so the WebView loads them itself.
        assertNull(client.shouldInterceptRequest(webView, get(WWW + "index.html")));
        assertNull(client.shouldInterceptRequest(webView, get(null)));
    }

    @Test
    public void saveLoadAndRemove() {
        MainActivity.JSInterface js = js(startGame());
        // A slot that was never saved loads as null, not as an empty string.
        assertNull(js.loaddata("1"));
        js.savedata("1", "slot one");
        assertTrue(js.savefileexists("1"));
        assertEquals("slot one", js.loaddata("1"));
        js.removefile("1");
        assertFalse(js.savefileexists("1"));
        assertNull(js.loaddata("1"));
        js.savedata("1", "slot one");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by every test in the JVM, so it is restored in finally.
        // Meanwhile data saved under the real SDK must still load when the code sees API 25.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            assertEquals("slot one", js.loaddata("1"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void slotsNameTheirFiles() throws IOException {
        WebView webView = startGame();
        MainActivity.JSInterface js = js(webView);
        // Saves live in a "save" folder of the app-specific external files directory, one .rpgsave
        // file per slot.
        File save = new File(webView.getContext().getExternalFilesDir(null), "save");
        // Each pair maps a slot id to its expected base file name. Named ids keep their name,
        // -667, -1 and 0 get fixed names, and other numbers become "file" plus the number, so "12"
        // becomes file12.rpgsave.
        String[][] slots = {{"drill_timer", "drill_timer"}, {"drill_global", "drill_global"},
                {"-667", "cgmv"}, {"-1", "config"}, {"0", "global"}, {"12", "file12"}};
        for (String[] slot : slots) {
            js.savedata(slot[0], "data " + slot[0]);
            assertEquals("data " + slot[0], Files.readString(new File(save, slot[1] + ".rpgsave").toPath()));
        }
    }

    @Test
    public void backupRestoreAndClean() {
        MainActivity.JSInterface js = js(startGame());
        js.savedata("2", "before");
        // Backup moves the save aside: afterwards the backup exists and the save does not.
        js.backupdata("2");
        assertTrue(js.backupexists("2"));
        assertFalse(js.savefileexists("2"));
        // Restore moves it back, so the data returns and the backup is gone.
        js.restorebackup("2");
        assertEquals("before", js.loaddata("2"));
        assertFalse(js.backupexists("2"));
        js.backupdata("2");
        // Cleaning deletes the backup without restoring it, so neither file remains.
        js.cleanbackup("2");
        assertFalse(js.backupexists("2"));
        assertFalse(js.savefileexists("2"));
    }

    @Test
    public void quitDialogFromBackAndGame() throws Exception {
        WebView webView = startGame();
        ((MainActivity) webView.getContext()).onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        assertEquals("确定要退出演示游戏吗？\n未保存的进度将会丢失。", shadowOf(quit).getMessage().toString());
        // The positive button keeps the game running; idle runs the posted dismissal before the
        // check.
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(quit.isShowing());
        // exitgame runs on another thread, as bridge calls do from a page. get waits for it to
        // finish, and idle then runs the work it posted to the main looper, which reshows the same
        // dialog instance.
        CompletableFuture.runAsync(js(webView)::exitgame).get();
        shadowOf(getMainLooper()).idle();
        assertTrue(quit.isShowing());
        // The negative button leads to exit(0). The SecurityException surfaces inside click or
        // idle, and assertExits swallows it.
        assertExits(() -> {
            quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
        });
    }

    @Test
    public void piracyExitToastsThenExits() {
        MainActivity.JSInterface js = js(startGame());
        assertExits(js::piracyExit);
        // The toast must have been queued before the intercepted exit.
        assertEquals("程序文件被篡改，无法正常运行！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activationRefusesEmptyAndWrongCodes() throws Exception {
        WebView webView = startGame();
        // Gives the activation check a fixed ANDROID_ID to work from.
        Settings.Secure.putString(webView.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        js(webView).activation("");
        assertEquals("请输入激活码", ShadowToast.getTextOfLatestToast());
        js(webView).activation("0123456789abcdef");
        assertEquals("激活码无效！", ShadowToast.getTextOfLatestToast());
        // Neither refusal may set the ACTIVE flag.
        assertFalse(prefs().getBoolean("ACTIVE", false));
    }

    @Test
    public void javascriptAlertShowsDialog() {
        WebView webView = startGame();
        // The no-op receiver is enough, since getResult reports whether confirm was called.
        JsResult result = new JsResult(r -> { });
        // Returning true means the app shows the alert itself instead of the WebView's default.
        assertTrue(webView.getWebChromeClient().onJsAlert(webView, WWW + "index.html", "存档完成", result));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("演示游戏", shadowOf(alert).getTitle().toString());
        assertEquals("存档完成", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The OK button must confirm the JsResult so that the page's alert call returns.
        assertTrue(result.getResult());
    }
}
