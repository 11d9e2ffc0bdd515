/*
 * Runs as a JUnit test so that Robolectric supplies the Android environment. Its only checks stop
 * the run when the splash opens nothing or the home screen never reaches the awaited state, and
 * the screenshots are its output.
 */
package in.lantefen.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (see README): launches SplashActivity as the launcher does, lets it hand
 * over to MainActivity, and writes what each shows to target/splash.png and target/home.png.
 * Not part of the test suite; the API address comes from -Dbrevanto.api.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shot(splash, "splash");
        // Together with the first 100 ms this passes 1800 ms, beyond the splash delay, so its
        // launch should be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opened nothing", next);
        // Robolectric only records the started intent, so MainActivity is built from it here.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View screen = main.findViewById(R.id.screen);
        System.out.println("API: " + ContentRepo.api());
        // Polls while idling the main looper until the first text is shown and the second is gone,
        // and fails after StubApi.waitFor's 15 s limit.
        StubApi.waitFor(() -> StubApi.find(screen, "See all services") != null
                && StubApi.find(screen, "Websites, apps and dashboards built for your business.") == null);
        shot(main, "home");
    }

    private static void shot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target folder must already exist, or FileOutputStream throws.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
