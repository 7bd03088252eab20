/*
 * Hosts a game that runs as a local HTML page inside a WebView, behind a one-time privacy consent
 * dialog. onCreate calls privacyCheck, which either starts processGame at once or shows the
 * consent dialog; the agree handler stores the AGREE flag in the "file" preferences and then
 * starts processGame. processGame builds the quit dialog, sets up the WebView and exposes a
 * JSInterface as "AndroidInterface", so page scripts can read and write save files, activate, or
 * exit. It also intercepts two module requests and serves script content from code or assets. The
 * hideSystemUI flags are reapplied whenever a dialog closes, so the game stays full screen.
 */
package com.jalvebex.demo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvebex.demo.utils.DESUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MainActivity extends AppCompatActivity {
    /**
     * Always null, so JSInterface falls back to the external files directory or, failing that, the
     * internal files directory.
     */
    private final String custompath = null;
    /**
     * Static and shared by onBackPressed and exitgame. When it is null, both of them exit directly
     * instead of asking.
     */
    private static AlertDialog rpgalertdialog;
    /**
     * Set only by showPrivacy. onClickAgree dismisses it, so onClickAgree must not run before
     * showPrivacy has shown the dialog.
     */
    Dialog dialog;
    private WebView rpgwebview;
    /**
     * Stays 0 until processGame fills it. Listeners that run earlier would apply an empty flag
     * set.
     */
    private int hideSystemUI;
    private final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Keeps the game running; the dialog's dismiss listener then restores full screen.
            dialog.dismiss();
        }
    };

    private final DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener(){
        @Override
        public void onClick(DialogInterface dialog, int which){
            // Ends the whole process rather than finishing the activity.
            System.exit(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        privacyCheck();
    }

    /**
     * Dismisses the dialog first, then stores consent so the next launch goes straight to the game
     * in privacyCheck. apply() writes in the background.
     */
    public void onClickAgree(View v) {
        dialog.dismiss();
        SharedPreferences sp = getSharedPreferences("file",Context.MODE_PRIVATE);
        sp.edit().putBoolean("AGREE",true).apply();
        processGame();
    }

    public void onClickDisagree(View v) {
        System.exit(0);
    }
    /**
     * The AGREE flag is written only by onClickAgree, so the dialog keeps appearing on every
     * launch until the user agrees.
     */
    public void privacyCheck(){
        SharedPreferences sp = getSharedPreferences("file",Context.MODE_PRIVATE);
        boolean isPrivacyAgreed = sp.getBoolean("AGREE",false);
        if (isPrivacyAgreed){
            processGame();
        }else{
            showPrivacy("privacy.txt");
        }
    }
    public void showPrivacy(String file) {
        // content is null when the asset cannot be opened, because initAssets catches the
        // IOException.
        String content = initAssets(file);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
        TextView title = view.findViewById(R.id.tv_title);
        title.setText("隐私政策授权提示");
        TextView privacyContent = view.findViewById(R.id.tv_content);
        privacyContent.setText(content);
        // The size is changed after show() so it applies to the displayed window. On a 1080x1920
        // screen the dialog becomes 864 by 1280 pixels.
        dialog = new AlertDialog.Builder(MainActivity.this).setView(view).show();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = metric.widthPixels * 4 / 5;
        params.height = metric.heightPixels * 2 / 3;
        // Not cancelable, so the back key or a touch outside cannot close the dialog without a
        // choice.
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Returns null if the asset is missing or cannot be opened. Read errors inside getString are
     * swallowed there and give partial text instead.
     */
    public String initAssets(String assetsUrl) {
        String proContent = null;
        try {
            InputStream is = getAssets().open(assetsUrl);
            proContent = getString(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return proContent;
    }

    /**
     * Reads line by line and appends "\n" after each line, so CRLF endings become LF and any
     * non-empty result ends with a newline. For example, "a\r\nb" becomes "a\nb\n".
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    /**
     * The order matters: the quit dialog and the flags exist before the page loads, so back
     * presses and JS calls find them ready.
     */
    public void processGame(){
        createQuitDialog();
        /* Hide status and title bars */

        hideSystemUI = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // Inflates a fresh layout, replacing the view tree that was shown under the privacy
        // dialog. The findViewById below therefore gets the new WebView.
        setContentView(R.layout.activity_main);
        /* Set webView */
        rpgwebview = findViewById(R.id.webview);
        rpgwebview.getSettings().setJavaScriptEnabled(true);
        rpgwebview.getSettings().setDomStorageEnabled(true);
        rpgwebview.getSettings().setAllowFileAccessFromFileURLs(true);
        rpgwebview.getSettings().setDatabaseEnabled(true);
        // Declare a custom interface class that will expose storage function to HTML scope
        rpgwebview.addJavascriptInterface(new JSInterface(MainActivity.this, custompath), "AndroidInterface");
        // Replaces JS alert() with a native dialog; see rpgWebChromeClient.
        rpgwebview.setWebChromeClient(new rpgWebChromeClient());
        SharedPreferences sp = getSharedPreferences("file",Context.MODE_PRIVATE);
        sp.getBoolean("ACTIVE",false);
        rpgwebview.loadUrl("file:///android_asset/www/index.html");

        rpgwebview.setWebViewClient(new WebViewClient(){
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request){
                // A request without a URL gets null, which lets the WebView load it normally.
                if (request == null || request.getUrl() == null){
                    return null;
                }
                String url  = request.getUrl().toString();
                // Check the request category first
                if (request.getMethod().equalsIgnoreCase("GET")) {
                    // Parse out the URL
                    String requestPath;
                    try {
                        // Decoding the whole URL lets the contains() checks below match names that
                        // arrive percent-encoded. A decode failure falls back to normal loading.
                        requestPath = URLDecoder.decode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return null;
                    }
                    // Does the URL contain the hashed loader module name?
                    if (requestPath.contains("/jfm_data/e7f55d0c5c025619a83116d79e4b3c5845d35c26c93f9866e185b1ca52125ef7.mjs")) {
                        // Intercept the request and return a generated loader module
                        InputStream redirectFakeMJSIS = new ByteArrayInputStream(("" +
                                "import init , { digest_path, decrypt_ciphertext } from \"./55070ceba3d61fd3e9301ccc1fe97521428eff6d7c0fde2ce2ec7b4b8a3356fc.mjs\";\n" +
                                "init().then(function() { window.digest_path = digest_path; window.decrypt_ciphertext = decrypt_ciphertext; });").getBytes());
                        // The generated text imports init and two functions from the second
                        // module. After init resolves, it assigns those functions to window, so
                        // page scripts can call them as globals.
                        return new WebResourceResponse("text/javascript", "UTF-8", redirectFakeMJSIS);
                    } else if(requestPath.contains("/jfm_data/55070ceba3d61fd3e9301ccc1fe97521428eff6d7c0fde2ce2ec7b4b8a3356fc.mjs")){
                        // Serve the request from another hashed file in "android_asset"
                        try {
                            String redirectURL = requestPath
                                    .replaceAll("55070ceba3d61fd3e9301ccc1fe97521428eff6d7c0fde2ce2ec7b4b8a3356fc.mjs", "494ed8445d1f5dc547ca5c4dd15a8c35d6c81a14ce4991803a6ed903dc2d10a8")
                                    .replaceAll("file:///android_asset/", "");
                            // The open stream is handed to the WebView through the response, so it
                            // is not closed here.
                            InputStream redirectFFIIS = getResources().getAssets().open(redirectURL);
                            return new WebResourceResponse("text/javascript", "UTF-8", redirectFFIIS);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Null lets the WebView try its normal load when the asset is missing.
                            return null;
                        }
                    }
                }
                // Non-GET requests and all other URLs pass through unchanged.
                return super.shouldInterceptRequest(view, request);
            }
        });
        // Applied after the WebView is in place, so the game starts with the system bars hidden.
        getWindow().getDecorView().setSystemUiVisibility(hideSystemUI);
    }
    @Override
    public void onBackPressed() {
        // Back asks for confirmation through the quit dialog when one exists. Otherwise the
        // default behaviour closes the activity.
        if (rpgalertdialog != null) {
            rpgalertdialog.show();
        }
        else {
            super.onBackPressed();
        }
    }

    private void createQuitDialog() {
        String title = getString(R.string.app_name);
        String[] messages = getResources().getStringArray(R.array.quit_message);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < messages.length; ++i) {
            // Each line's "$1" becomes the app name, and lines are joined with "\n" with no
            // trailing newline. For example, ["Quit $1?","Sure?"] with the name Game gives "Quit
            // Game?\nSure?".
            builder.append(messages[i].replace("$1", title));
            if (i < (messages.length - 1)) {
                builder.append("\n");
            }
        }

        // If all messages are empty, no dialog is built and the static field keeps its previous
        // value: null on first use, so back and exitgame then quit directly.
        if (builder.length() > 0) {
            rpgalertdialog = new AlertDialog.Builder(this)
                    .setPositiveButton(getString(R.string.quit_canale), positiveClickListener)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing by either button can leave the system bars showing, so
                            // the full-screen flags are set again.
                            getWindow().getDecorView().setSystemUiVisibility(hideSystemUI);  }
                    })
                    .setNegativeButton(getString(R.string.quit_ok), negativeClickListener)
                    .setMessage(builder.toString()).create();
        }
    }
    /**
     * Bridges page scripts to the file system. Every save path is <path>/save/<name>.rpgsave, and
     * backups sit beside the save as .rpgsave.bak.
     */
    public class JSInterface {
        //AndroidInterface settings save status
        private final String TAG = "RPGsavestatus::";
        private final String path;

        /**
         * Priority is the explicit path, then the app-specific external files directory, then
         * internal storage. The directory is created at once so later calls can rely on it.
         */
        public JSInterface(Context context, String storagePath) {
            File defaultPath = context.getExternalFilesDir(null);

            if (storagePath != null) {
                path = storagePath;
            }
            else if (defaultPath != null) {
                path = String.valueOf(defaultPath);
            }
            else {
                path = context.getFilesDir().getAbsolutePath();
            }

            createSavePath();
        }

        private void createSavePath() {
            File filePath = new File(path);
            if (!filePath.exists()) {
                // mkdir creates only the last path segment; the save subfolder is created later
                // with mkdirs.
                filePath.mkdir();
            }
        }

        /**
         * Maps slot ids to file base names: "3" gives file3, "0" gives global, "-667" gives cgmv,
         * and any other negative number gives config. Two fixed names pass through unchanged.
         */
        private String getfilename(String folderName) {
            /*
                Save file names:
                    manual save files:          file1.rpgsave,  file2.rpgsave...
                    config & global variables:  config.rpgsave, global.rpgsave
                    CGMV's save data:           cgmv.rpgsave
                    Drill's:                    drill_global.rpgsave / drill_timer.rpgsave
            */
            // Drill's
            if (folderName.equals("drill_timer"))
                return "drill_timer";
            else if (folderName.equals("drill_global"))
                return "drill_global";

            // A non-numeric id other than the two fixed names throws NumberFormatException, which
            // escapes to the calling script.
            int saveFileId = Integer.parseInt(folderName);
            if (saveFileId == -667) // CGMV's always -667
                return "cgmv";
            else if (saveFileId < 0)
                return "config";
            else if (saveFileId == 0)
                return "global";
            else
                return "file" + folderName;
        }

        /**
         * Blocking method to write RPGMaker save data in filesystem
         *
         * @param folder save slot id
         * @param lzstring data
         */
        @JavascriptInterface
        public void savedata(String folder, String lzstring) {
            // Create savedata folder if necessary
            File save_dir = new File(path + "/save");
            // Creates the save folder, including missing parents, on first save.
            if (!save_dir.isDirectory() || !save_dir.exists()) {
                save_dir.mkdirs();
            }

            // Opening the stream truncates the existing file, so each call replaces the whole
            // slot.
            File file = new File(save_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave");
            // Calling write to store the data in file system
            try (FileOutputStream stream = new FileOutputStream(file)) {
                // The string is encoded with the platform default charset, which is UTF-8 on
                // Android, matching the UTF-8 decoding in loaddata. A FileNotFoundException is
                // ignored and the save is silently skipped.
                stream.write(lzstring.getBytes());
            } catch (FileNotFoundException f) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void piracyExit(){
            // Shows a long toast and then ends the process immediately.
            Toast.makeText(MainActivity.this, "程序文件被篡改，无法正常运行！", Toast.LENGTH_LONG).show();
            System.exit(0);
        }

        @JavascriptInterface
        public void activation(String active_code) throws Exception{
            // Only the empty string is rejected here; a null code would throw on this call.
            if (active_code.isEmpty()){
                Toast.makeText(MainActivity.this, "请输入激活码", Toast.LENGTH_LONG).show();
                return;
            }
            String android_id;
            android_id = Settings.Secure.getString(MainActivity.this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            android_id = MD5Util.encrypt(android_id);
            android_id = android_id.substring(0,12);
            String _DES = DESUtils.encrypt(android_id);
            _DES = MD5Util.encrypt(_DES);
            _DES = _DES.substring(0,16);

            // The comparison is exact and case-sensitive, so the code must match the 16 derived
            // characters precisely.
            if (active_code.equals(_DES)){
                SharedPreferences sp = getSharedPreferences("file",Context.MODE_PRIVATE);
                // Stores ACTIVE in the same "file" preferences that hold AGREE.
                sp.edit().putBoolean("ACTIVE",true).apply();
                Toast.makeText(MainActivity.this, "已成功激活！", Toast.LENGTH_LONG).show();
                // Bridge methods run off the main thread, so the WebView reload is posted to the
                // main looper, where WebView calls must be made.
                Handler handler_webView = new Handler(Looper.getMainLooper());
                handler_webView.post(new Runnable() {
                @Override
                    public void run() {
                        rpgwebview.loadUrl("file:///android_asset/www/index.html");
                    }
                });
                // Switches the screen to landscape after a successful activation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else{
                Toast.makeText(MainActivity.this, "激活码无效！", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Blocking method to read RPGMaker save data in filesystem
         *
         * @param folder save slot id
         */
        @JavascriptInterface
        public String loaddata(String folder) {
            byte[] bytes = new byte[0];
            File save_dir = new File(path + "/save");

            // A missing save folder means no data, so null is returned without creating the
            // folder.
            if (!save_dir.isDirectory() || !save_dir.exists()) {
                return null;
            }

            File file = new File(save_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave");

            // An empty file is treated the same as a missing one, so the script gets null.
            if (!file.exists() || file.length() == 0) {
                return null;
            }

            try {
                // File exists and contains data. Read the data from file system.
                // Files is API level 26 specific; older levels read through a stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Files and Paths need API 26. Older devices read the file through a stream.
                    bytes = Files.readAllBytes(Paths.get(file.toURI()));
                } else {
                    // The buffer is sized from the file length, and readFully fails if the file is
                    // shorter than that.
                    bytes = new byte[(int) file.length()];
                    try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {
                        stream.readFully(bytes);
                    }
                }
                // Errors fall through to the null return below, so scripts cannot tell an
                // unreadable file from a missing one.
                return new String(bytes, StandardCharsets.UTF_8);
            } catch (FileNotFoundException f) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @JavascriptInterface
        public void backupdata(String folder) {
            // Check if there have been a save file
            File save_dir = new File(path + "/save");
            // The backup uses the same folder as the save; the two directory objects point to one
            // path.
            File file = new File(save_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave");

            // Create savedata folder if necessary
            File backup_dir = new File(path + "/save");
            if (!backup_dir.isDirectory() || !backup_dir.exists()) {
                backup_dir.mkdirs();
            }

            // Renaming moves the save away, so the slot looks empty until the next savedata writes
            // it again.
            if (file.exists()) {
                // Create backup to this save file
                file.renameTo(new File(backup_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave.bak"));
            }
        }

        @JavascriptInterface
        public void cleanbackup(String folder) {
            // Always check if there have been a backup file
            File save_dir = new File(path + "/save");
            // Deletes only the .bak file; the live save is untouched.
            File file = new File(save_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave.bak");

            if (file.exists()){
                file.delete();
            }
        }

        @JavascriptInterface
        public void restorebackup(String folder) {
            // Check if there have been a backup file
            File save_dir = new File(path + "/save");
            // Renaming the backup over the save name brings back the data from the last backupdata
            // call.
            File file = new File(save_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave.bak");
            if (file.exists()){
                // Restore from backup
                File backup_dir = new File(path + "/save");
                file.renameTo(new File(backup_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave"));
            }
        }

        @JavascriptInterface
        public boolean backupexists(String folder) {
            File save_dir = new File(path + "/save");

            if (!save_dir.isDirectory() || !save_dir.exists()) {
                return false;
            }

            File file = new File(save_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave.bak");

            // An empty backup file counts as no backup.
            return file.exists() && file.length() > 0;
        }

        @JavascriptInterface
        public boolean savefileexists(String folder) {
            File save_dir = new File(path + "/save");

            if (!save_dir.isDirectory() || !save_dir.exists()) {
                return false;
            }

            File file = new File(save_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave");

            // Uses the same non-empty rule as loaddata, so a true result means loaddata can return
            // data.
            return file.exists() && file.length() > 0;
        }

        @JavascriptInterface
        public void removefile(String folder) {
            File save_dir = new File(path + "/save");
            File file = new File(save_dir.getAbsolutePath(), getfilename(folder) + ".rpgsave");

            // An empty save file is left in place, although loaddata and savefileexists already
            // treat it as absent.
            if (file.exists() && file.length() > 0) {
                file.delete();
            }
        }

        @JavascriptInterface
        public void exitgame() {
            // Dialogs must be shown on the UI thread, so the request is posted there from the
            // bridge thread. Without a quit dialog the process exits at once.
            if (rpgalertdialog != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rpgalertdialog.show();
                    }
                });
            }
            else {
                System.exit(0);
            }
        }
    }
    /**
     * Shows JS alerts as a native dialog titled with the app name. The dialog cannot be cancelled,
     * so the only way out is the button that confirms the result.
     */
    private class rpgWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(MainActivity.this.getString(R.string.app_name))
                    .setMessage(message)
                    .setPositiveButton(MainActivity.this.getString(R.string.quit_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // confirm() releases the script that is waiting in alert();
                                    // without it the page would stay blocked.
                                    result.confirm();
                                    MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(hideSystemUI);
                                }
                            })
                    .setCancelable(false)
                    .show();
            // Returning true tells the WebView the alert was handled here, so it shows no default
            // dialog.
            return true;
        }
    }
}
