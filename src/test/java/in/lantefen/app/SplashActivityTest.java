/*
 * Checks that SplashActivity starts MainActivity and finishes once its delay has run on the main
 * looper, and that it starts nothing when it is torn down before then.
 */
package in.lantefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void opensMainAfterTheHoldAndFinishes() {
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // onCreate posts the launch within the first few ms of the start.
        idleUntil(start + 1690);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Nothing is started at 1690 ms and the launch is there at 1720 ms, so the delay is pinned
        // to that 30 ms window, counted from start.
        idleUntil(start + 1720);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Advances the paused main looper by the time left until the given uptime, so deadlines count
     * from the captured start rather than from after setup.
     */
    private static void idleUntil(long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    @Test
    public void leavingEarlyOpensNothing() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The splash is destroyed 500 ms in and then given 3 s, so its pending launch must have
        // been dropped.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
