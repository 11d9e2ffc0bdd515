/*
 * Shows the splash layout and fades the logo in from transparent and 90% scale over 600ms. 1700ms
 * after onCreate, it opens MainActivity and finishes itself. The pending launch is cancelled in
 * onDestroy, so leaving early never starts the main screen later.
 */
package in.lantefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Animated splash: the logo fades and scales into place, then after a fixed
 * hold the main screen opens.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so the launch runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so onDestroy can remove this exact instance.
     */
    private final Runnable next = () -> {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        // Fade into the main screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        View logo = findViewById(R.id.splashLogo);
        logo.setAlpha(0f);
        logo.setScaleX(0.9f);
        logo.setScaleY(0.9f);
        logo.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(600)
                .start();

        // The delay counts from onCreate, leaving about 1100ms of hold after the 600ms animation
        // ends.
        handler.postDelayed(next, 1700);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(next);
        super.onDestroy();
    }
}
