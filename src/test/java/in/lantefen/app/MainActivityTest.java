package in.lantefen.app;

import static in.lantefen.app.StubApi.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private StubApi api;
    private MainActivity main;

    @After
    public void tearDown() {
        api.stop();
    }

    /** Starts the app's main screen against the stub and waits for its content. */
    private View start(StubApi stub, String headline) throws Exception {
        api = stub;
        main = Robolectric.setupActivity(MainActivity.class);
        View screen = main.findViewById(R.id.screen);
        StubApi.waitFor(() -> find(screen, headline) != null);
        return screen;
    }

    private static String title(View screen) {
        return ((TextView) ((LinearLayout) screen).getChildAt(0)).getText().toString();
    }

    private static void tap(View screen, String text) {
        find(screen, text).performClick();
    }

    @Test
    public void menuShowsEachScreen() throws Exception {
        View screen = start(new StubApi(), StubApi.HEADLINE);
        String[] titles = {"Brevanto Solution", "Portals", "Services", "Software", "About us", "Contact us"};
        for (int i = titles.length - 1; i >= 0; i--) {
            main.findViewById(R.id.btnMenu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals(6, menu.getMenu().size());
            menu.getMenu().performIdentifierAction(menu.getMenu().getItem(i).getItemId(), 0);
            assertEquals(titles[i], title(screen));
        }
    }

    @Test
    public void screenButtonsGoWhereTheirKeysSay() throws Exception {
        View screen = start(new StubApi(), StubApi.HEADLINE);
        tap(screen, "Get a quote");
        assertEquals("Contact us", title(screen));
        main.go("HOME");
        tap(screen, "See all services");
        assertEquals("Services", title(screen));
        tap(screen, "Request a quote");
        assertEquals("Contact us", title(screen));
        main.go("HOME");
        tap(screen, "Our software products");
        assertEquals("Software", title(screen));
        tap(screen, "Ask about a product");
        assertEquals("Contact us", title(screen));
    }

    @Test
    public void homeShowsTheApiContentWithFourServices() throws Exception {
        View screen = start(new StubApi(), StubApi.HEADLINE);
        assertNotNull(find(screen, "120+"));
        assertNotNull(find(screen, "Data analysis"));
        assertNull(find(screen, "Business analysis"));
        main.go("SERVICES");
        assertNotNull(find(screen, "Business analysis"));
        assertNotNull(find(screen, "•  Contact form"));
    }

    @Test
    public void withNoAnswerTheScreensRenderFromEmptyContent() throws Exception {
        api = new StubApi();
        api.stop();
        main = Robolectric.setupActivity(MainActivity.class);
        View screen = main.findViewById(R.id.screen);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(screen, "Websites, apps and dashboards built for your business."));
        assertNotNull(find(screen, "No portals have been added yet."));
        main.go("ABOUT");
        assertEquals("About us", title(screen));
    }

    @Test
    public void contactRowsOpenMailPhoneAndWhatsApp() throws Exception {
        View screen = start(new StubApi(), StubApi.HEADLINE);
        main.go("CONTACT");
        String[][] rows = {{"hello@brevanto.example", "mailto:hello@brevanto.example"},
                {"+1 (555) 010-2000", "tel:+15550102000"}, {"Chat with us", "https://wa.me/15550102000"}};
        for (String[] row : rows) {
            ((View) find(screen, row[0]).getParent().getParent()).performClick();
            Intent sent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(row[1], sent.getDataString());
        }
        ((View) find(screen, "Mon-Sat, 9:00-18:00").getParent().getParent()).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void zeroPhoneAndWhatsAppGetNoRow() throws Exception {
        Path content = Files.createTempFile("content", ".json");
        Files.writeString(content, "{\"hero\":{\"headline\":\"Zero\"},\"contact\":{\"email\":\"a@b.example\","
                + "\"phone\":\"+0 (000) 000\",\"whatsapp\":\"00\"}}");
        View screen = start(new StubApi(content), "Zero");
        main.go("CONTACT");
        assertNotNull(find(screen, "a@b.example"));
        assertNull(find(screen, "+0 (000) 000"));
        assertNull(find(screen, "Chat with us"));
    }
}
