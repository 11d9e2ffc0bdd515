package in.lantefen.app;

import static in.lantefen.app.StubApi.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    private static final String URL = "https://crm.shop.example/login";
    private StubApi api;
    private MainActivity main;
    private View screen;

    @Before
    public void start() throws Exception {
        api = new StubApi();
        main = Robolectric.setupActivity(MainActivity.class);
        screen = main.findViewById(R.id.screen);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private AlertDialog admin() {
        main.findViewById(R.id.btnAdmin).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(String name, String url, String password) {
        AlertDialog d = admin();
        View box = d.getWindow().getDecorView();
        find(box, "Portal name").setText(name);
        find(box, main.getString(R.string.url_hint)).setText(url);
        find(box, "Password (optional)").setText(password);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Taps the tile and, for a locked portal, answers its password dialog. */
    private void open(String name, String password) {
        ((View) find(screen, name).getParent()).performClick();
        if (password == null) return;
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), "Password").setText(password);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** The URL the viewer started by the last open loads. */
    private String viewerUrl() {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PortalViewerActivity.class.getName(), next.getComponent().getClassName());
        PortalViewerActivity viewer = Robolectric.buildActivity(PortalViewerActivity.class, next).setup().get();
        return shadowOf(StubApi.webView(viewer)).getLastLoadedUrl();
    }

    @Test
    public void addsAnOpenAndALockedPortal() {
        add("CRM", URL, "");
        add("Payroll", "https://pay.shop.example", "s3cret");
        assertNotNull(find(screen, "CRM"));
        assertNotNull(find(screen, "Payroll"));
        assertNotNull(find(screen, "Password required"));
        List<PortalStore.Portal> kept = new PortalStore(main).load();
        assertEquals(2, kept.size());
        assertEquals(URL, kept.get(0).ct);
        assertTrue(kept.get(1).isLocked());
        assertNotEquals("https://pay.shop.example", kept.get(1).ct);
    }

    @Test
    public void anOpenTileStartsTheViewerOnItsUrl() {
        add("CRM", URL, "");
        open("CRM", null);
        assertEquals(URL, viewerUrl());
    }

    @Test
    public void aPortalNeedsANameAndAnHttpUrl() {
        add("", URL, "");
        add("CRM", "ftp://crm.shop.example", "");
        assertEquals("Enter a name and an http(s) URL.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new PortalStore(main).load().size());
    }

    @Test
    public void theRightPasswordOpensTheDecryptedUrl() {
        add("Payroll", URL, "s3cret");
        open("Payroll", "s3cret");
        assertEquals(URL, viewerUrl());
    }

    @Test
    public void fiveWrongPasswordsLockThePortal() {
        add("Payroll", URL, "s3cret");
        for (int i = 1; i < 5; i++) {
            open("Payroll", "guess" + i);
            assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        }
        open("Payroll", "guess5");
        assertEquals("Too many wrong attempts. Locked for 30 s.", ShadowToast.getTextOfLatestToast());
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        open("Payroll", null);
        assertEquals(asked, ShadowDialog.getLatestDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too many wrong attempts. Try again in"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void removingAPortalRemovesItsTile() {
        add("CRM", URL, "");
        add("Payroll", URL, "s3cret");
        AlertDialog d = admin();
        find(d.getWindow().getDecorView(), "✕  Remove CRM").performClick();
        assertNull(find(screen, "CRM"));
        assertNotNull(find(screen, "Payroll"));
        assertEquals(1, new PortalStore(main).load().size());
    }
}
