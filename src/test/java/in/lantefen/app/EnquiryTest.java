package in.lantefen.app;

import static in.lantefen.app.StubApi.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnquiryTest {

    private StubApi api;
    private View screen;

    @Before
    public void openContact() throws Exception {
        api = new StubApi();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        screen = main.findViewById(R.id.screen);
        StubApi.waitFor(() -> find(screen, StubApi.HEADLINE) != null);
        main.go("CONTACT");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private void fill(String name) {
        // The form's fields, not the contact rows labelled Email and Phone above it.
        View form = (View) find(screen, "Full name").getParent();
        find(form, "Full name").setText(name);
        find(form, "Email").setText("asha@shop.example");
        find(form, "Phone").setText("+1 555 010 3000");
        find(screen, "Tell us about the project").setText("A catalogue site");
        ((CheckBox) find(screen, "I agree to be contacted about this enquiry.")).setChecked(true);
    }

    private TextView status() {
        TextView send = find(screen, "Send enquiry");
        ViewGroup form = (ViewGroup) send.getParent();
        return (TextView) form.getChildAt(form.indexOfChild(send) - 1);
    }

    @Test
    public void sendsTheEnquiryAndClearsTheForm() throws Exception {
        fill("Asha Rao");
        find(screen, "Send enquiry").performClick();
        StubApi.waitFor(() -> status().getText().toString().startsWith("Thanks"));
        JSONObject sent = new JSONObject(Files.readAllLines(api.records).get(0));
        assertEquals("Asha Rao", sent.getString("name"));
        assertEquals("asha@shop.example", sent.getString("email"));
        assertEquals("+1 555 010 3000", sent.getString("phone"));
        assertEquals("Basic website", sent.getString("type"));
        assertEquals("A catalogue site", sent.getString("message"));
        assertEquals("", find(screen, "Full name").getText().toString());
        assertFalse(((CheckBox) find(screen, "I agree to be contacted about this enquiry.")).isChecked());
    }

    @Test
    public void anEmptyNameIsRefusedAndNothingIsSent() throws Exception {
        fill(" ");
        find(screen, "Send enquiry").performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter your name.", status().getText().toString());
        assertEquals(0, Files.size(api.records));
    }

    @Test
    public void withNoServerTheFailureShowsAndSendWorksAgain() throws Exception {
        api.stop();
        fill("Asha Rao");
        TextView send = find(screen, "Send enquiry");
        send.performClick();
        assertFalse(send.isEnabled());
        StubApi.waitFor(() -> status().getText().toString().startsWith("Could not reach the server"));
        assertTrue(send.isEnabled());
    }
}
