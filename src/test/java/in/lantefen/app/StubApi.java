package in.lantefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.ApiStub;

/** Runs the stubs/ API for a test, points the app at it, and finds and waits on views. */
final class StubApi {

    static final String HEADLINE = "Digital tools that help small businesses grow.";
    final Path records;
    private final HttpServer server;

    StubApi(Path content) throws Exception {
        records = Files.createTempFile("enquiries", ".jsonl");
        server = ApiStub.start(0, content, records);
        System.setProperty("brevanto.api", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    StubApi() throws Exception {
        this(Paths.get("stubs/content.json"));
    }

    /** Stops answering; the app keeps the address, so its calls then fail to connect. */
    void stop() {
        server.stop(0);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The WebView of a portal viewer, the first view of its layout. */
    static WebView webView(Activity viewer) {
        ViewGroup content = viewer.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The first TextView under root whose text or hint is s, or null. */
    static TextView find(View root, String s) {
        if (root instanceof TextView) {
            TextView t = (TextView) root;
            if (s.equals(String.valueOf(t.getText())) || s.equals(String.valueOf(t.getHint()))) return t;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }
}
