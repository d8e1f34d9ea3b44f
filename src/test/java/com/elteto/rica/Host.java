package com.elteto.rica;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import broadcastserver.BroadcastServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in a run under Robolectric, which only records started and bound services:
 * one real BroadcastService takes the intents that the app starts and answers its bindService;
 * the file picker is answered and permissions are granted here.
 */
final class Host {

    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS};

    final Application app = RuntimeEnvironment.getApplication();
    final BroadcastService service = Robolectric.buildService(BroadcastService.class).create().get();
    private int startId;

    /** Must come before MainActivity is created, which binds at once. */
    Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BroadcastService.class), service.onBind(null));
    }

    Host grantPermissions() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        return this;
    }

    /** Saves the server's address on this machine as the app's settings, as a user once entered it. */
    Host pointAt(BroadcastServer server) {
        app.getSharedPreferences("rica_prefs", 0).edit().putString("pref_ip", "127.0.0.1")
                .putString("pref_port", String.valueOf(server.getPort())).commit();
        return this;
    }

    /** Launches the app as the launcher does: SplashActivity, then the activity it starts. */
    MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Hands each service intent that the app started to the service, as Android does. */
    void deliverStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Answers the file picker that the activity opened with the given document. */
    void pickFile(Activity activity, Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Runs the main looper's due tasks until the condition holds, as background threads post to it. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Moves the main looper's clock on, for the status poll's next round. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
