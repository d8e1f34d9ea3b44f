/*
 * Shows an animated splash icon on devices below API 31, then opens MainActivity and finishes
 * itself. On API 31 and later it forwards at once with no transition. When the animation ends, the
 * callback works out how much of a one-second minimum display time is left, then either launches
 * straight away or posts a delayed launch on the icon view.
 */
package com.elteto.rica;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android 12 (API 31) 以降はアニメーションを表示せず、直ちにメイン画面へ遷移
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        setContentView(R.layout.activity_splash);

        ImageView icon = findViewById(R.id.iv_splash_icon);
        AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(this, R.drawable.animated_vector);
        
        // create returns null when the drawable cannot be inflated, and the activity then goes
        // straight to the main screen.
        if (avd == null) {
            launchMain();
            return;
        }

        icon.setImageDrawable(avd);
        
        // Read before start() so that the elapsed time covers the whole animation.
        long startTime = System.currentTimeMillis();
        final int MIN_DISPLAY_TIME_MS = 1000; // 最低1.0秒は表示

        avd.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                long endTime = System.currentTimeMillis();
                long elapsedTime = endTime - startTime;
                // An end at 600 ms waits 400 ms more; an end at 1200 ms gives max(0, -200) = 0 and
                // launches at once.
                long remainingTime = Math.max(0, MIN_DISPLAY_TIME_MS - elapsedTime);

                if (remainingTime > 0) {
                    // 残り時間を待ってから遷移
                    icon.postDelayed(() -> launchMain(), remainingTime);
                } else {
                    launchMain();
                }
            }
        });

        avd.start();
    }

    private void launchMain() {
        // Once back has finished the splash, a late animation end or delayed launch opens nothing.
        if (isFinishing()) return;
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Unlike launchMain, this has no isFinishing check and turns off the transition animation.
     */
    private void launchMainNoAnim() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }
}
