/*
 * Talks to the company's web API at the address in the system property brevanto.api. Each call
 * runs on its own background thread and reports back on the main thread. fetch hands over the
 * content object from GET /content, and nothing when the fetch fails; sendEnquiry posts the form
 * as JSON to /enquiry and reports null on a 2xx answer, else an error text.
 */
package in.lantefen.app;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONObject;

/** The app's content and enquiries, through the company's web API. */
final class ContentRepo {

    /** Gets null when the enquiry was accepted, else the text to show. */
    interface EnquiryCallback {
        void done(String error);
    }

    private ContentRepo() {}

    static String api() {
        return System.getProperty("brevanto.api", "https://api.brevanto.example");
    }

    static void fetch(Consumer<JSONObject> done) {
        new Thread(() -> {
            try {
                HttpURLConnection http = open("/content");
                if (http.getResponseCode() / 100 != 2) return;
                JSONObject content = new JSONObject(read(http.getInputStream()));
                main(() -> done.accept(content));
            } catch (Exception ignored) {
                // No content: the screens keep rendering from what they have.
            }
        }).start();
    }

    static void sendEnquiry(String name, String email, String phone, String type, String message,
                            EnquiryCallback callback) {
        new Thread(() -> {
            String error;
            try {
                JSONObject body = new JSONObject().put("name", name).put("email", email)
                        .put("phone", phone).put("type", type).put("message", message);
                HttpURLConnection http = open("/enquiry");
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = http.getResponseCode();
                error = code / 100 == 2 ? null : errorText(http, code);
            } catch (Exception e) {
                error = "Could not reach the server. Please check your connection and try again.";
            }
            String result = error;
            main(() -> callback.done(result));
        }).start();
    }

    /** The answer's "error" text, or a plain message with the status. */
    private static String errorText(HttpURLConnection http, int code) {
        String plain = "Sending failed (" + code + "). Please try again.";
        try {
            String e = new JSONObject(read(http.getErrorStream())).optString("error");
            return e.isEmpty() ? plain : e;
        } catch (Exception ignored) {
            return plain;
        }
    }

    private static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(api() + path).openConnection();
        http.setConnectTimeout(10_000);
        http.setReadTimeout(15_000);
        return http;
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
