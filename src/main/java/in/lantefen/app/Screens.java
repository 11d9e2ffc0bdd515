/*
 * Builds each app screen into a caller-supplied vertical LinearLayout. Text comes from a content
 * JSONObject, and navigation, portal opening and external links go to a Host. Every public builder
 * starts with header and then appends cards through the Ui helpers. Builders only ever append to
 * root and never remove views. Missing JSON keys become empty arrays or objects through arr and
 * obj, so partial content renders fewer or blank cards instead of throwing. Home and Portals share
 * portalGrid, Home and Services share serviceCard, and Contact hands validated form input to
 * ContentRepo.sendEnquiry, whose callback reports into a status line.
 */
package in.lantefen.app;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's screens: Home (hero + portals grid + at-a-glance + services),
 * Portals, Services, Software, About and Contact (with an enquiry form).
 * Each screen is built from the content JSON it is handed.
 */
final class Screens {

    /**
     * Colours are packed ARGB ints with an FF alpha byte, so every one is fully opaque.
     */
    private static final int INK = 0xFF14231F;
    private static final int BRAND_DARK = 0xFF1F6F5C;
    private static final int MUTED = 0xFF5B6B66;
    private static final int BAD = 0xFFB3261E;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Only the static builders are used, so no instance is ever created.
     */
    private Screens() {}

    /**
     * An absent key, or a value that is not an array, yields an empty array. Callers' loops then
     * run zero times instead of hitting a null.
     */
    private static JSONArray arr(JSONObject o, String k) {
        JSONArray a = o.optJSONArray(k);
        return a != null ? a : new JSONArray();
    }

    /**
     * Same fallback for objects: optString on the empty object then returns "" or the caller's
     * default, so screens render with blank text rather than failing.
     */
    private static JSONObject obj(JSONObject o, String k) {
        JSONObject o2 = o.optJSONObject(k);
        return o2 != null ? o2 : new JSONObject();
    }

    /**
     * The title row is a fixed 44dp high with a 10dp gap below it. The 52dp left padding leaves a
     * blank strip before the title text on every screen.
     */
    private static void header(Context c, LinearLayout root, String title) {
        TextView t = Ui.text(c, title, 22, INK, true);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(Ui.dp(c, 52), 0, 0, 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(c, 44));
        p.bottomMargin = Ui.dp(c, 10);
        root.addView(t, p);
    }

    // -------------------------------------------------------------- HOME
    static void home(Context c, LinearLayout root, JSONObject content,
                     List<PortalStore.Portal> portals, Host h) {
        header(c, root, "Brevanto Solution");
        JSONObject hero = obj(content, "hero");

        LinearLayout card = Ui.card(c);
        card.setBackground(Ui.round(c, BRAND_DARK, 20));
        ImageView logo = new ImageView(c);
        logo.setImageResource(R.drawable.logo_full);
        logo.setAdjustViewBounds(true);
        logo.setBackground(Ui.round(c, WHITE, 12));
        logo.setPadding(Ui.dp(c, 12), Ui.dp(c, 8), Ui.dp(c, 12), Ui.dp(c, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(c, 200),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(c, 14);
        card.addView(logo, lp);
        // The headline uses a built-in default when the hero object lacks one. The lead falls back
        // to an empty string, which still adds an empty TextView and its 14dp gap.
        Ui.add(card, Ui.text(c,
                hero.optString("headline", "Websites, apps and dashboards built for your business."),
                19, WHITE, true), 8);
        Ui.add(card, Ui.text(c, hero.optString("lead", ""), 13, 0xFFD6EAE3, false), 14);
        LinearLayout btns = Ui.row(c);
        // Screen keys are plain strings, so "CONTACT" here must match what the Host implementation
        // accepts in go.
        TextView quote = Ui.button(c, "Get a quote", true, v -> h.go("CONTACT"));
        quote.setBackground(Ui.round(c, WHITE, 24));
        quote.setTextColor(BRAND_DARK);
        btns.addView(quote);
        card.addView(btns);
        Ui.add(root, card, 14);

        // Portals grid right under the hero
        root.addView(Ui.h2(c, "My portals"));
        portalGrid(c, root, portals, h);

        // At a glance stats
        JSONArray stats = arr(obj(content, "about"), "stats");
        // The stats row and its heading are added only when at least one stat exists. The heading
        // is added after the loop, yet it still lands above the row because root receives it
        // first.
        if (stats.length() > 0) {
            LinearLayout row = Ui.row(c);
            for (int i = 0; i < stats.length(); i++) {
                JSONObject s = stats.optJSONObject(i);
                if (s == null) continue;
                LinearLayout cell = Ui.card(c);
                cell.setGravity(Gravity.CENTER);
                cell.addView(Ui.text(c, s.optString("value"), 20, BRAND_DARK, true));
                TextView l = Ui.text(c, s.optString("label"), 11, MUTED, false);
                l.setGravity(Gravity.CENTER);
                cell.addView(l);
                // Zero width with weight 1 gives every stat cell an equal share of the row.
                LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // Outer edges get no margin and inner edges 4dp, so neighbours sit 8dp apart. With
                // three stats the margins are (0,4), (4,4) and (4,0); a single stat gets (0,0).
                cl.setMargins(Ui.dp(c, i == 0 ? 0 : 4), 0, Ui.dp(c,
                        i == stats.length() - 1 ? 0 : 4), 0);
                row.addView(cell, cl);
            }
            root.addView(Ui.h2(c, "At a glance"));
            Ui.add(root, row, 12);
        }

        root.addView(Ui.h2(c, "What we do"));
        JSONArray services = arr(content, "services");
        // Only the first four entries are considered, and Math.min guards shorter arrays. A null
        // entry is skipped but still uses up one of the four slots, so fewer than four cards can
        // appear.
        for (int i = 0; i < Math.min(4, services.length()); i++) {
            JSONObject s = services.optJSONObject(i);
            if (s != null) Ui.add(root, serviceCard(c, s));
        }
        Ui.add(root, Ui.button(c, "See all services", false,
                v -> h.go("SERVICES")), 10);
        Ui.add(root, Ui.button(c, "Our software products", false,
                v -> h.go("SOFTWARE")), 20);
    }

    /**
     * With no portals, the grid is replaced by a single "No portals" card and nothing else is
     * drawn.
     */
    private static void portalGrid(Context c, LinearLayout root,
                                   List<PortalStore.Portal> portals, Host h) {
        if (portals.isEmpty()) {
            LinearLayout empty = Ui.card(c);
            empty.addView(Ui.text(c, "No portals have been added yet.", 14,
                    MUTED, false));
            Ui.add(root, empty, 12);
            return;
        }
        // Each pass fills one row with two slots starting at index i. For three portals, row one
        // shows portals 0 and 1, and row two shows portal 2 plus an empty spacer.
        for (int i = 0; i < portals.size(); i += 2) {
            LinearLayout row = Ui.row(c);
            // Without this, LinearLayout would align the tiles on their text baselines, which
            // could shift tiles whose content differs vertically.
            row.setBaselineAligned(false);
            for (int j = 0; j < 2; j++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                // The left slot gets 6dp on its right and the right slot 6dp on its left, giving a
                // 12dp gutter with flush outer edges.
                lp.setMargins(Ui.dp(c, j == 0 ? 0 : 6), 0, Ui.dp(c, j == 0 ? 6 : 0), 0);
                if (i + j < portals.size()) {
                    row.addView(portalTile(c, portals.get(i + j), h), lp);
                } else {
                    row.addView(new View(c), lp); // keeps the last tile the same width
                }
            }
            Ui.add(root, row, 12);
        }
    }

    /**
     * The locked flag only changes the icon and subtitle. The tile checks no password and hands
     * every portal, locked or not, to Host.openPortal.
     */
    private static View portalTile(Context c, PortalStore.Portal p, Host h) {
        LinearLayout t = Ui.card(c);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setMinimumHeight(Ui.dp(c, 110));
        TextView icon = Ui.text(c, p.isLocked() ? "🔒" : "🌐", 26, BRAND_DARK, false);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.round(c, 0xFFE8F3EF, 28));
        t.addView(icon, new LinearLayout.LayoutParams(Ui.dp(c, 56), Ui.dp(c, 56)));
        TextView name = Ui.text(c, p.name, 14, INK, true);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, Ui.dp(c, 8), 0, 0);
        t.addView(name);
        TextView sub = Ui.text(c, p.isLocked() ? "Password required" : "Tap to open",
                11, MUTED, false);
        sub.setGravity(Gravity.CENTER);
        t.addView(sub);
        t.setOnClickListener(v -> h.openPortal(p));
        return t;
    }

    // ------------------------------------------------------------ PORTALS
    static void portals(Context c, LinearLayout root,
                        List<PortalStore.Portal> portals, Host h) {
        // The same grid as Home, preceded by this screen's own header and note.
        header(c, root, "Portals");
        Ui.add(root, Ui.text(c,
                "Portals open securely inside this app.", 13, MUTED, false), 12);
        portalGrid(c, root, portals, h);
    }

    // ----------------------------------------------------------- SERVICES
    private static View serviceCard(Context c, JSONObject s) {
        LinearLayout card = Ui.card(c);
        Ui.add(card, Ui.chip(c, s.optString("tag")), 8);
        Ui.add(card, Ui.text(c, s.optString("title"), 16, INK, true), 4);
        card.addView(Ui.text(c, s.optString("desc"), 13, MUTED, false));
        return card;
    }

    /**
     * Unlike Home, this screen lists every service, skipping only null entries.
     */
    static void services(Context c, LinearLayout root, JSONObject content, Host h) {
        header(c, root, "Services");
        JSONArray services = arr(content, "services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject s = services.optJSONObject(i);
            if (s != null) Ui.add(root, serviceCard(c, s));
        }

        root.addView(Ui.h2(c, "Packages"));
        JSONArray tiers = arr(content, "tiers");
        for (int i = 0; i < tiers.length(); i++) {
            JSONObject t = tiers.optJSONObject(i);
            if (t == null) continue;
            LinearLayout card = Ui.card(c);
            Ui.add(card, Ui.chip(c, t.optString("forWho")), 8);
            Ui.add(card, Ui.text(c, t.optString("title"), 16, INK, true), 4);
            Ui.add(card, Ui.text(c, t.optString("desc"), 13, MUTED, false), 6);
            // The tier's specs string is broken into items by Ui.split, and each item becomes one
            // bullet line.
            for (String sp : Ui.split(t.optString("specs"))) {
                card.addView(Ui.bullet(c, sp));
            }
            // The delivery label is always added, so a tier without "time" still shows the prefix
            // with nothing after it.
            TextView time = Ui.text(c, "⏱  Typical delivery: " + t.optString("time"),
                    12, BRAND_DARK, true);
            time.setPadding(0, Ui.dp(c, 8), 0, 0);
            card.addView(time);
            Ui.add(root, card);
        }
        Ui.add(root, Ui.button(c, "Request a quote", true,
                v -> h.go("CONTACT")), 20);
    }

    // ----------------------------------------------------------- SOFTWARE
    static void software(Context c, LinearLayout root, JSONObject content, Host h) {
        header(c, root, "Software");
        Ui.add(root, Ui.text(c, "Ready-to-use business software. Tap a product for details.",
                13, MUTED, false), 12);
        JSONArray sw = arr(content, "software");
        for (int i = 0; i < sw.length(); i++) {
            JSONObject s = sw.optJSONObject(i);
            if (s == null) continue;
            LinearLayout card = Ui.card(c);
            Ui.add(card, Ui.chip(c, s.optString("tag")), 8);
            Ui.add(card, Ui.text(c, s.optString("name"), 16, INK, true), 4);
            Ui.add(card, Ui.text(c, s.optString("desc"), 13, MUTED, false), 6);

            // Expandable detail panel
            LinearLayout more = new LinearLayout(c);
            more.setOrientation(LinearLayout.VERTICAL);
            more.setVisibility(View.GONE);
            more.addView(Ui.text(c, "Key features", 13, INK, true));
            for (String f : Ui.split(s.optString("features"))) {
                more.addView(Ui.bullet(c, f));
            }
            TextView who = Ui.text(c, "Best for: " + s.optString("forWho"), 12, BRAND_DARK, false);
            who.setPadding(0, Ui.dp(c, 8), 0, 0);
            more.addView(who);
            card.addView(more);
            TextView toggle = Ui.text(c, "Show details ▾", 13, BRAND_DARK, true);
            toggle.setPadding(0, Ui.dp(c, 6), 0, 0);
            card.addView(toggle);
            // The panel's own visibility is the state, with no separate flag. Each tap reads it,
            // flips it, and sets the matching toggle label.
            card.setOnClickListener(v -> {
                boolean open = more.getVisibility() == View.VISIBLE;
                more.setVisibility(open ? View.GONE : View.VISIBLE);
                toggle.setText(open ? "Show details ▾" : "Hide details ▴");
            });
            Ui.add(root, card);
        }
        Ui.add(root, Ui.button(c, "Ask about a product", true,
                v -> h.go("CONTACT")), 20);
    }

    // -------------------------------------------------------------- ABOUT
    static void about(Context c, LinearLayout root, JSONObject content, Host h) {
        header(c, root, "About us");
        JSONObject a = obj(content, "about");
        LinearLayout card = Ui.card(c);
        Ui.add(card, Ui.text(c, a.optString("p1"), 14, INK, false), 10);
        card.addView(Ui.text(c, a.optString("p2"), 14, INK, false));
        Ui.add(root, card);

        JSONArray steps = arr(a, "steps");
        if (steps.length() > 0) {
            root.addView(Ui.h2(c, "How we work"));
            for (int i = 0; i < steps.length(); i++) {
                JSONObject s = steps.optJSONObject(i);
                if (s == null) continue;
                LinearLayout row = Ui.card(c);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // The step number comes from the array index, not a running count. Steps [a, null,
                // b] therefore show 1 and 3.
                TextView n = Ui.text(c, String.valueOf(i + 1), 16, WHITE, true);
                n.setGravity(Gravity.CENTER);
                n.setBackground(Ui.round(c, BRAND_DARK, 18));
                row.addView(n, new LinearLayout.LayoutParams(Ui.dp(c, 36), Ui.dp(c, 36)));
                LinearLayout col = new LinearLayout(c);
                col.setOrientation(LinearLayout.VERTICAL);
                col.setPadding(Ui.dp(c, 12), 0, 0, 0);
                col.addView(Ui.text(c, s.optString("title"), 15, INK, true));
                col.addView(Ui.text(c, s.optString("desc"), 13, MUTED, false));
                row.addView(col, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                Ui.add(root, row, 8);
            }
        }

        JSONArray faqs = arr(content, "faqs");
        if (faqs.length() > 0) {
            root.addView(Ui.h2(c, "FAQs"));
            for (int i = 0; i < faqs.length(); i++) {
                JSONObject f = faqs.optJSONObject(i);
                if (f == null) continue;
                LinearLayout card2 = Ui.card(c);
                card2.addView(Ui.text(c, f.optString("q"), 14, INK, true));
                TextView ans = Ui.text(c, f.optString("a"), 13, MUTED, false);
                ans.setPadding(0, Ui.dp(c, 6), 0, 0);
                ans.setVisibility(View.GONE);
                card2.addView(ans);
                // Each FAQ answer starts hidden, and tapping anywhere on its card toggles it.
                card2.setOnClickListener(v -> ans.setVisibility(ans.getVisibility()
                        == View.VISIBLE ? View.GONE : View.VISIBLE));
                Ui.add(root, card2, 8);
            }
        }
        // Trailing space after the last section.
        Ui.gap(root, 16);
    }

    // ------------------------------------------------------------ CONTACT
    private static View contactRow(Context c, String label, String value, String uri, Host h) {
        LinearLayout r = Ui.row(c);
        r.setPadding(0, Ui.dp(c, 8), 0, Ui.dp(c, 8));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.text(c, label, 11, MUTED, false));
        col.addView(Ui.text(c, value, 15, uri == null ? INK : BRAND_DARK, uri != null));
        r.addView(col);
        if (uri != null) r.setOnClickListener(v -> h.openExternal(uri));
        return r;
    }

    static void contact(Context c, LinearLayout root, JSONObject content, Host h) {
        header(c, root, "Contact us");
        JSONObject ct = obj(content, "contact");
        JSONObject biz = obj(content, "business");

        // Contact + business info
        LinearLayout info = Ui.card(c);
        String email = ct.optString("email");
        String phone = ct.optString("phone");
        // Every non-digit is removed from the WhatsApp value, so "+1 (555) 010" becomes "1555010"
        // for the link.
        String wa = ct.optString("whatsapp").replaceAll("\\D", "");
        if (!email.isEmpty()) info.addView(contactRow(c, "Email", email, "mailto:" + email, h));
        // The phone row is skipped when its digits are empty or all zeros. The label keeps the
        // original text, while the tel URI keeps only '+' and digits: "+1 (555) 010-2000" dials
        // "+15550102000".
        if (!phone.isEmpty() && !phone.replaceAll("\\D", "").matches("0*"))
            info.addView(contactRow(c, "Phone", phone, "tel:" + phone.replaceAll("[^+\\d]", ""), h));
        // The same empty-or-all-zeros rule as the phone number applies to the stripped WhatsApp
        // digits.
        if (!wa.isEmpty() && !wa.matches("0*"))
            info.addView(contactRow(c, "WhatsApp", "Chat with us", "https://wa.me/" + wa, h));
        // Hours and address get a null uri, so they are display-only rows.
        if (!biz.optString("hours").isEmpty())
            info.addView(contactRow(c, "Working hours", biz.optString("hours"), null, h));
        if (!biz.optString("address").isEmpty())
            info.addView(contactRow(c, "Address", biz.optString("address"), null, h));
        Ui.add(root, info, 12);

        // Contact form
        root.addView(Ui.h2(c, "Send an enquiry"));
        LinearLayout form = Ui.card(c);
        // CAP_WORDS and EMAIL_ADDRESS carry no input class bits, so field adds TYPE_CLASS_TEXT to
        // them. TYPE_CLASS_PHONE already has a class and is used unchanged.
        EditText name = field(c, "Full name", InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText mail = field(c, "Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText ph = field(c, "Phone", InputType.TYPE_CLASS_PHONE);
        form.addView(name);
        form.addView(mail);
        form.addView(ph);
        // The adapter holds Strings, which is why getSelectedItem is cast to String at send time.
        // The first entry is selected by default.
        Spinner type = new Spinner(c);
        String[] types = new String[]{"Basic website", "Advance website",
                "Professional website", "Dashboard", "App", "Business analysis",
                "Data analysis", "Software product", "Not sure yet"};
        type.setAdapter(new ArrayAdapter<>(c,
                android.R.layout.simple_spinner_dropdown_item, types));
        form.addView(type);
        EditText msg = field(c, "Tell us about the project", InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        msg.setMinLines(3);
        msg.setGravity(Gravity.TOP);
        form.addView(msg);
        CheckBox consent = new CheckBox(c);
        consent.setText("I agree to be contacted about this enquiry.");
        consent.setTextSize(13);
        form.addView(consent);
        // The status line starts empty and is reused for both validation errors and send results.
        TextView status = Ui.text(c, "", 13, MUTED, false);
        status.setPadding(0, Ui.dp(c, 6), 0, Ui.dp(c, 6));
        form.addView(status);

        // The click lambda must reach the button it is being passed into before send is assigned.
        // This one-element holder is effectively final and is filled right after the button is
        // created.
        final TextView[] sendRef = new TextView[1];
        TextView send = Ui.button(c, "Send enquiry", true, v -> {
            String n = name.getText().toString().trim();
            String e = mail.getText().toString().trim();
            String m = msg.getText().toString().trim();
            // Red is set before the checks so any validation message shows as an error. The checks
            // run in order and stop at the first failure.
            status.setTextColor(BAD);
            if (n.isEmpty()) { status.setText("Please enter your name."); return; }
            // The email only has to contain an '@' and a '.' somewhere, so "a.b@c" passes.
            if (!e.contains("@") || !e.contains(".")) { status.setText("Please enter a valid email."); return; }
            if (m.isEmpty()) { status.setText("Please tell us about your project."); return; }
            if (!consent.isChecked()) { status.setText("Please tick the consent box."); return; }
            // The button stays disabled until the callback runs, which blocks repeat submissions
            // while one is in flight.
            sendRef[0].setEnabled(false);
            status.setTextColor(MUTED);
            status.setText("Sending…");
            // Phone and project type are passed without validation. In the callback, a null error
            // means success, which clears every field and the consent box. A non-null error is
            // shown verbatim, and both paths re-enable the button.
            ContentRepo.sendEnquiry(n, e, ph.getText().toString().trim(),
                    (String) type.getSelectedItem(), m, error -> {
                sendRef[0].setEnabled(true);
                if (error == null) {
                    status.setTextColor(BRAND_DARK);
                    status.setText("Thanks — we’ve got it and will reply within a day.");
                    name.setText(""); mail.setText(""); ph.setText("");
                    msg.setText(""); consent.setChecked(false);
                } else {
                    status.setTextColor(BAD);
                    status.setText(error);
                }
            });
        });
        sendRef[0] = send;
        form.addView(send);
        Ui.add(root, form, 20);
    }

    private static EditText field(Context c, String hint, int inputFlags) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextSize(15);
        // Flags without an input class default to plain text.
        int base = (inputFlags & InputType.TYPE_MASK_CLASS) == 0 ? InputType.TYPE_CLASS_TEXT : 0;
        // Because base is 0 whenever a class is present, the caller's class is never overridden.
        e.setInputType(base | inputFlags);
        return e;
    }

    /** Navigation hooks the screens need from the shell. */
    interface Host {
        void go(String screen);

        void openPortal(PortalStore.Portal portal);

        void openExternal(String url);
    }
}
