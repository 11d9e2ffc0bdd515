/*
 * Tests PortalViewerActivity under Robolectric. Each test stores a URL in PortalSession, builds
 * the activity, and then drives the WebView's client objects, read from its shadow, the way a page
 * would. The checks cover which URL is loaded, which navigations are let through, when the viewer
 * finishes, how downloads are handled, the file chooser, and which permissions are asked of
 * Android and passed to the page. open must run before shadow or follow, because it sets the web
 * field they read.
 */
package in.lantefen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalViewerActivityTest {

    private static final String URL = "https://crm.shop.example/";
    private ActivityController<PortalViewerActivity> controller;
    private WebView web;

    /**
     * PortalSession is filled before setup() so the URL is in place when the activity is created.
     * With null, no WebView lookup is done, because the viewer is expected to finish instead, and
     * web keeps the previous viewer's view.
     */
    private PortalViewerActivity open(String url) {
        PortalSession.put(url);
        controller = Robolectric.buildActivity(PortalViewerActivity.class).setup();
        PortalViewerActivity viewer = controller.get();
        if (url != null) web = StubApi.webView(viewer);
        return viewer;
    }

    private ShadowWebView shadow() {
        return shadowOf(web);
    }

    /**
     * Hands the client a main-frame GET with a user gesture and no redirect. A true result means
     * the client has taken the navigation over and WebView will not load it; false lets WebView
     * load it as is.
     */
    private boolean follow(String url) {
        return shadow().getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void loadsTheHandedUrlOnceAndFinishesWithoutOne() {
        open(URL);
        assertEquals(URL, shadow().getLastLoadedUrl());
        // A second viewer opened with no URL must finish at once.
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void upgradesHttpAndDropsOtherSchemes() {
        open(URL);
        assertFalse(follow("https://crm.shop.example/next"));
        assertFalse(follow("about:blank"));
        // An http link is taken over and reloaded as https, keeping its path and query.
        assertTrue(follow("http://crm.shop.example/plain?a=1"));
        assertEquals("https://crm.shop.example/plain?a=1", shadow().getLastLoadedUrl());
        // These schemes are taken over too, but the last loaded URL stays the same, so nothing was
        // loaded for them.
        assertTrue(follow("tel:+15550102000"));
        assertTrue(follow("mailto:a@b.example"));
        assertEquals("https://crm.shop.example/plain?a=1", shadow().getLastLoadedUrl());
    }

    @Test
    public void closesOnItsButtonOnBackAndWhenLeft() {
        PortalViewerActivity viewer = open(URL);
        // The close button is expected to be the third child of the frame that holds the WebView,
        // so a change in child order breaks this.
        FrameLayout root = (FrameLayout) web.getParent();
        root.getChildAt(2).performClick();
        assertTrue(viewer.isFinishing());

        viewer = open(URL);
        viewer.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(viewer.isFinishing());

        viewer = open(URL);
        // Only pause and stop, with no destroy: leaving the screen must be enough to finish it.
        controller.pause().stop();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void blocksDownloads() {
        open(URL);
        // The arguments are the URL, user agent, content disposition, MIME type and a length of 10
        // bytes.
        shadow().getDownloadListener().onDownloadStart(URL + "a.pdf", "", "", "application/pdf", 10);
        assertEquals("Downloads are disabled in portals", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserOffersTheCameraAndAnswersThePage() {
        // With camera permission already granted, the chooser is expected to offer a camera
        // capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PortalViewerActivity viewer = open(URL);
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // True means the activity has kept the callback and will call it itself, here by adding to
        // answers.
        assertTrue(shadow().getWebChromeClient().onShowFileChooser(web, answers::add, params));
        Intent chooser = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The camera intent is the first extra initial intent, and it must write to a content URI
        // under the app's file provider.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("in.lantefen.app.fileprovider", out.getAuthority());
        Uri picked = Uri.parse("content://media/external/images/1");
        shadowOf(viewer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        // A second chooser is cancelled and the page must get null, so answers ends with two
        // entries, one per chooser.
        shadow().getWebChromeClient().onShowFileChooser(web, answers::add, params);
        chooser = shadowOf(viewer).getNextStartedActivityForResult().intent;
        shadowOf(viewer).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void pageRequestsGetOnlyWhatAndroidAllows() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PortalViewerActivity viewer = open(URL);
        // A one-slot holder lets the anonymous request record what grant or deny received; deny
        // stores an empty array.
        String[][] granted = new String[1][];
        shadow().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(URL); }
            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }
            public void grant(String[] resources) { granted[0] = resources; }
            public void deny() { granted[0] = new String[0]; }
        });
        // Camera is already granted, so only RECORD_AUDIO should be asked for, and once it is
        // denied the page gets video capture alone.
        ShadowActivity.PermissionsRequest asked = shadowOf(viewer).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        viewer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        boolean[] allowed = new boolean[1];
        shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt(URL,
                (origin, allow, retain) -> allowed[0] = allow && !retain);
        assertTrue(allowed[0]);
    }
}
