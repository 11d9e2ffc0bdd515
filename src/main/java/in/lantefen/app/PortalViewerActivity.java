/*
 * Shows one portal URL, taken from PortalSession, in a full-screen WebView with a top progress bar
 * and a close button, and finishes when there is no URL or the user leaves. Navigation is limited
 * to https and about, with http upgraded to https, and LOCK_JS is injected at each page start and
 * finish to block selection, copying and context menus outside form fields. Page requests for
 * camera, microphone, location and file upload go through ensure, which asks for missing runtime
 * permissions and then runs a stored continuation. keepOnStop is set around those dialogs and the
 * file picker so that onStop does not finish the activity while they cover it.
 */
package in.lantefen.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.util.Locale;

/** Native WebView viewer for portals. Built harder to scrape: long-press/copy/drag,
 *  text selection (except fields), downloads and DevTools are blocked; back navigates
 *  in-page, else closes the viewer. Camera/mic/location/file-upload work on demand. */
public class PortalViewerActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progress;
    /**
     * Set before launching a permission dialog or picker so onStop keeps the viewer alive; onStart
     * or the permission result clears it again, as that dialog only pauses the viewer.
     */
    private boolean keepOnStop = false;
    private androidx.activity.result.ActivityResultLauncher<String[]> permLauncher;
    private androidx.activity.result.ActivityResultLauncher<Intent> fileChooserLauncher;
    /**
     * The pending continuation for ensure; a second ensure before the first result comes back is
     * chained after it and asks for its own permissions then.
     */
    private Runnable permDone;
    /**
     * The page's pending upload callback; each one is answered once, with null on cancel or
     * failure, and then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Cache files handed to camera intents for the current picker launch; the result handler takes
     * the first one that is not empty.
     */
    private final java.util.List<java.io.File> camFiles = new java.util.ArrayList<>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = PortalSession.take();
        // Returning before any layout is built leaves webView null, which onDestroy checks for.
        if (url == null) { finish(); return; }
        // Block screenshots and recent-apps previews.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);

        // ---- Layout: WebView + progress bar + close button ----
        FrameLayout root = new FrameLayout(this);
        root.setFitsSystemWindows(true);
        root.setBackgroundColor(Color.WHITE);

        webView = new WebView(this);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // A full-width strip 3 dp tall, laid over the top of the page.
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 3));
        plp.gravity = Gravity.TOP;
        root.addView(progress, plp);

        ImageButton close = new ImageButton(this);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackground(Ui.round(this, 0xAA1F6F5C, 20));
        close.setColorFilter(Color.WHITE);
        close.setContentDescription("Close");
        close.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(Ui.dp(this,38), Ui.dp(this,38));
        clp.gravity = Gravity.TOP | Gravity.END;
        clp.setMargins(0, Ui.dp(this,8), Ui.dp(this,8), 0);
        root.addView(close, clp);

        setContentView(root);

        // ---- Permission launcher for camera/microphone/location ----
        permLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The grant map is ignored because each continuation rechecks with has; permDone
                // is cleared first so the continuation can call ensure again.
                Runnable d = permDone; permDone = null; keepOnStop = false;
                if (d != null) d.run();
            });

        // ---- Native file picker (with camera capture) for input[type=file] ----
        fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Uri[] results = null;
                // Without a pending upload callback there is nothing to answer, for example once
                // onDestroy has released it.
                if (filePathCallback == null) return;
                Intent data = result.getData();
                if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                    // Multi-select pickers return ClipData, and single picks return getData.
                    if (data.getClipData() != null) {
                        int n = data.getClipData().getItemCount();
                        results = new Uri[n];
                        for (int i = 0; i < n; i++)
                            results[i] = data.getClipData().getItemAt(i).getUri();
                    } else if (data.getData() != null) {
                        results = new Uri[]{ data.getData() };
                    }
                }
                // Camera captures write to our cache URI even when the result intent is null.
                if (results == null && result.getResultCode() == Activity.RESULT_OK) {
                    for (java.io.File f : camFiles) {
                        if (f.exists() && f.length() > 0) {
                            results = new Uri[]{ FileProvider.getUriForFile(this, AUTH, f) };
                            break;
                        }
                    }
                }
                camFiles.clear();
                // A null value tells the page that no file was chosen.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            });

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);             // no file:// from the portal
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // no http sub-resources on https pages
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setSupportMultipleWindows(false);      // block popups
        s.setSaveFormData(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        WebView.setWebContentsDebuggingEnabled(false); // block DevTools inspection
        android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setOnLongClickListener(v -> true);   // disable long-press (copy / link menu)
        webView.setHapticFeedbackEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // A missing scheme becomes empty and falls through to the final drop.
                String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
                if (scheme.equals("https") || scheme.equals("about")) return false;
                if (scheme.equals("http")) { // upgrade plain http to https
                    view.loadUrl(u.buildUpon().scheme("https").build().toString());
                    return true;
                }
                return true; // drop any other scheme (tel:, mailto:, intent:, ...)
            }
            // Keep content unselectable/uncopyable.
            @Override public void onPageStarted(WebView view, String u, Bitmap f) { progress.setVisibility(View.VISIBLE); view.evaluateJavascript(LOCK_JS,null); }
            // Injected at both start and finish because the start may run before the document is
            // ready; the __bvLock flag makes the second run a no-op on the same document.
            @Override public void onPageFinished(WebView view, String u) { progress.setVisibility(View.GONE); view.evaluateJavascript(LOCK_JS,null); }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                progress.setProgress(newProgress);
                // Hides the bar at 100 even when onPageFinished arrives later.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                       FileChooserParams params) {
                // A previous callback that was never answered gets null first, so the page is not
                // left waiting.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                // Camera is requested up front, but if it is refused launchChooser still opens the
                // plain picker, only without capture options.
                ensure(new String[]{ Manifest.permission.CAMERA }, () -> launchChooser(params));
                // Returning true means this activity now owns the callback and must answer it.
                return true;
            }
            @Override public void onPermissionRequest(final PermissionRequest req) {
                // ensure may launch an activity result, so the work is moved onto the UI thread.
                runOnUiThread(() -> {
                    java.util.List<String> need = new java.util.ArrayList<>();
                    for (String r : req.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) need.add(Manifest.permission.CAMERA);
                        else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) need.add(Manifest.permission.RECORD_AUDIO);
                    }
                    // Only video and audio capture are mapped; any other resource is never
                    // granted. With nothing left to ask for, ensure runs the continuation at once.
                    ensure(need.toArray(new String[0]), () -> {
                        java.util.List<String> ok = new java.util.ArrayList<>();
                        for (String r : req.getResources()) {
                            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && has(Manifest.permission.CAMERA)) ok.add(r);
                            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && has(Manifest.permission.RECORD_AUDIO)) ok.add(r);
                        }
                        // Grants only the resources whose Android permission is now held; for
                        // example, a camera-and-mic request with only CAMERA allowed grants video
                        // alone.
                        if (ok.isEmpty()) req.deny(); else req.grant(ok.toArray(new String[0]));
                    });
                });
            }
            @Override public void onGeolocationPermissionsShowPrompt(String origin,
                                                                     GeolocationPermissions.Callback cb) {
                // Either fine or coarse location is enough, and the final false tells WebView not
                // to retain the decision.
                ensure(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION }, () -> cb.invoke(origin,
                            has(Manifest.permission.ACCESS_FINE_LOCATION) || has(Manifest.permission.ACCESS_COARSE_LOCATION), false));
            }
        });

        // Block downloads
        webView.setDownloadListener((u, ua, cd, mt, len) ->
            Toast.makeText(this, "Downloads are disabled in portals", Toast.LENGTH_SHORT).show());

        // Back navigates in-page, else closes the viewer
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back is handled here in every case, so the system default back behaviour never
                // runs while this callback is enabled.
                if (webView.canGoBack()) webView.goBack(); else finish();
            }
        });

        // Loading starts only after both clients are attached, so the first page already gets the
        // scheme filter and LOCK_JS.
        webView.loadUrl(url);
    }

    /**
     * Authority passed to FileProvider.getUriForFile; if that call fails, newCameraUri returns
     * null and no capture is offered.
     */
    private static final String AUTH = "in.lantefen.app.fileprovider";
    /**
     * Adds a style that disables selection and the touch callout everywhere except inputs,
     * textareas and contenteditable elements, then cancels contextmenu, copy, cut, dragstart and
     * selectstart in the capture phase. Only selectstart is let through inside those fields, and
     * text-node targets are mapped to their parent element first.
     */
    private static final String LOCK_JS =
        "(function(){if(window.__bvLock)return;window.__bvLock=1;"
        + "var st=document.createElement('style');st.textContent="
        + "'*{-webkit-user-select:none!important;user-select:none!important;-webkit-touch-callout:none!important}"
        + "input,textarea,[contenteditable=true]{-webkit-user-select:text!important;user-select:text!important}';"
        + "(document.head||document.documentElement).appendChild(st);"
        + "var F='input,textarea,[contenteditable=true]';"
        + "['contextmenu','copy','cut','dragstart','selectstart'].forEach(function(e){"
        + "document.addEventListener(e,function(ev){var t=ev.target;"
        + "if(t&&t.nodeType!==1)t=t.parentElement;"
        + "if(e==='selectstart'&&t&&t.closest&&t.closest(F))return;"
        + "ev.preventDefault();},true);});})();";

    private boolean has(String p){ return ContextCompat.checkSelfPermission(this,p)==PackageManager.PERMISSION_GRANTED; }

    private void ensure(String[] perms, Runnable done){
        java.util.List<String> need = new java.util.ArrayList<>();
        for (String p : perms) if (!has(p)) need.add(p);
        // When every permission is already held, done runs synchronously; otherwise it runs later
        // from permLauncher's result, after the user answers.
        if (need.isEmpty()) { done.run(); return; }
        // While a dialog is open, this request waits for its answer and then asks in turn.
        if (permDone != null) { Runnable first = permDone; permDone = () -> { first.run(); ensure(perms, done); }; return; }
        // keepOnStop stops the system permission dialog from finishing the viewer through onStop.
        keepOnStop = true; permDone = done;
        permLauncher.launch(need.toArray(new String[0]));
    }

    private Uri newCameraUri(String ext) {
        try {
            java.io.File dir = new java.io.File(getCacheDir(), "cam");
            if (!dir.exists()) dir.mkdirs();
            // nanoTime keeps the names apart when an image and a video capture are prepared for
            // the same picker.
            java.io.File f = new java.io.File(dir, "capture_" + System.nanoTime() + ext);
            // The file is registered before the camera writes to it, so the result handler finds
            // it whether or not the camera returns a URI.
            camFiles.add(f);
            return FileProvider.getUriForFile(this, AUTH, f);
        } catch (Exception e) { return null; }
    }
    private Intent captureIntent(boolean video) {
        Uri out = newCameraUri(video ? ".mp4" : ".jpg");
        if (out == null) return null;
        Intent i = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, out);
        // Putting the URI in ClipData makes the read and write grant flags below apply to it for
        // the camera app.
        i.setClipData(ClipData.newRawUri("", out));
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    private void launchChooser(WebChromeClient.FileChooserParams params) {
        try {
            keepOnStop = true;
            boolean camOk = has(Manifest.permission.CAMERA);
            StringBuilder acc = new StringBuilder();
            if (params.getAcceptTypes() != null)
                for (String t : params.getAcceptTypes()) acc.append(t).append(',');
            String a = acc.toString();
            boolean video = a.contains("video");
            // No accept types, images or */* all allow an image capture.
            boolean image = a.isEmpty() || a.contains("image") || a.contains("*/*");
            Intent chooser;
            // Clears files from an earlier launch so the result handler only sees captures
            // prepared for this one.
            camFiles.clear();
            if (params.isCaptureEnabled() && camOk) {
                // With capture requested, a video is recorded only when video is accepted and
                // image is not; otherwise a photo is taken.
                chooser = captureIntent(video && !image);          // direct camera capture
            } else {
                chooser = Intent.createChooser(params.createIntent(), "Choose file");
                // The camera options are added as extra initial choices beside the page's own
                // picker intent.
                if (camOk) { // offer real in-app camera captures
                    java.util.List<Intent> extras = new java.util.ArrayList<>();
                    if (image) {
                        Intent ci = captureIntent(false); if (ci != null) extras.add(ci);
                    }
                    if (video) { Intent vi = captureIntent(true); if (vi != null) extras.add(vi); }
                    if (!extras.isEmpty())
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toArray(new Intent[0]));
                }
            }
            // captureIntent returns null when the cache URI cannot be made, and the page's plain
            // picker intent is used instead.
            if (chooser == null) chooser = params.createIntent();
            fileChooserLauncher.launch(chooser);
        } catch (Exception e) {
            // Any failure answers the page with null, so its file input is not left pending, and
            // lets onStop finish the viewer again.
            filePathCallback.onReceiveValue(null); filePathCallback = null;
            keepOnStop = false;
            Toast.makeText(this, "Cannot open file picker", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Coming back from a dialog or picker clears the flag, so a later leave closes the viewer.
     */
    @Override protected void onStart(){ super.onStart(); keepOnStop = false; }
    // Leaving the viewer closes it; permission/file dialogs are temporary and OK.
    @Override protected void onStop(){ super.onStop(); if (!keepOnStop) finish(); }

    @Override protected void onDestroy() {
        // Release a pending file callback and the WebView.
        if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
        // webView is null when onCreate ended early without a URL.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
