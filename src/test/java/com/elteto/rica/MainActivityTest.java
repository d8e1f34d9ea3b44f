/*
 * Checks the app's screens one behaviour at a time: the splash handover, the idle layout and
 * insets, saved server settings, every kind of status poll answer, file picking, the start
 * intent's extras, the permission and input checks, stop and status updates. setUp only builds the
 * Host and a new BroadcastServer on a free loopback port. Each test then decides for itself
 * whether to grant permissions, point the settings at the server and launch through the splash.
 * Background answers reach the screen through the main looper, so results are awaited with
 * Host.waitFor, and tests step the looper's clock by 2000 ms to bring on another poll.
 */
package com.elteto.rica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import broadcastserver.BroadcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private BroadcastServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new BroadcastServer(InetAddress.getLoopbackAddress(), 0, folder.newFile("received.ts"));
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.service.onDestroy();
        server.stop();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("rica_prefs", 0);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Drains the recorded started services and returns the first that carries an action, skipping
     * those without one; null when none is left. Every intent it passes is consumed.
     */
    private Intent startedService() {
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (intent.getAction() != null) return intent;
        }
        return null;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void splashHandsOverToMainAtOnceFromApi31() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(0, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void splashBelowApi31ShowsAnimatedIconThenFades() {
        // SDK_INT is a static field, so the real value is kept for the finally; otherwise it would
        // stay at M after this test.
        int sdk = Build.VERSION.SDK_INT;
        // Below API 24 AnimatedVectorDrawableCompat animates on the main looper, not a render thread.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ShadowActivity shadow = shadowOf(splash);
            assertTrue(((ImageView) splash.findViewById(R.id.iv_splash_icon)).getDrawable() != null);
            // Below API 31 nothing is started until the main looper's clock moves; after 1500 ms
            // MainActivity must have been started with a fade_in transition.
            assertNull(shadow.getNextStartedActivity());
            Host.advance(1500);
            assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
            assertEquals(android.R.anim.fade_in, shadow.getPendingTransitionEnterAnimationResourceId());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mainScreenOpensIdleAndFollowsInsets() {
        MainActivity activity = host.grantPermissions().launch();
        MaterialButton start = activity.findViewById(R.id.btnStart);
        MaterialButton stop = activity.findViewById(R.id.btnStop);
        assertTrue(start.isEnabled());
        assertFalse(stop.isEnabled());
        // Idle look: start is filled with no stroke, while stop is outlined with a transparent
        // tint.
        assertEquals(0, start.getStrokeWidth());
        assertEquals(Color.TRANSPARENT, stop.getBackgroundTintList().getDefaultColor());
        assertTrue(stop.getStrokeWidth() > 0);

        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.main), insets);
        assertEquals(40, activity.findViewById(R.id.status_bar_bg).getLayoutParams().height);
        View content = activity.findViewById(R.id.content_container);
        // The cast truncates, so at density 1.5 the base is 24 and the expected bottom padding 54;
        // the 40 top inset sizes the status bar background instead.
        int base = (int) (16 * activity.getResources().getDisplayMetrics().density);
        assertEquals(base + 30, content.getPaddingBottom());
    }

    @Test
    public void serverAddressIsRestoredAndSavedOnStartAndClose() {
        host.grantPermissions();
        // Built without the splash or pointAt, so the fields must show the defaults, an empty IP
        // and port 41001.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("", text(activity, R.id.editIp));
        assertEquals("41001", text(activity, R.id.editPort));

        ((TextView) activity.findViewById(R.id.editIp)).setText("127.0.0.1");
        activity.findViewById(R.id.btnStart).performClick();
        // The IP is saved by the start click alone, while the changed port below is saved only
        // when the screen closes, and a new screen restores both.
        assertEquals("127.0.0.1", prefs().getString("pref_ip", null));

        String port = String.valueOf(server.getPort());
        ((TextView) activity.findViewById(R.id.editPort)).setText(port);
        controller.pause().stop().destroy();
        assertEquals(port, prefs().getString("pref_port", null));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("127.0.0.1", text(again, R.id.editIp));
        assertEquals(port, text(again, R.id.editPort));
    }

    @Test
    public void statusPollShowsEachAnswerNoAnswerAndBadSettings() throws Exception {
        host.pointAt(server);
        MainActivity activity = host.grantPermissions().launch();
        assertTrue(Host.waitFor(() -> text(activity, R.id.tvServerStatus).equals("サーバー状態: ■ 待機中 (放送可)")));

        // An unfinished chunked POST from loopback keeps the server busy, so the next poll must
        // show it in use by 127.0.0.1.
        try (Socket broadcaster = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            OutputStream out = broadcaster.getOutputStream();
            out.write("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            assertTrue(Host.waitFor(server::isBusy));
            Host.advance(2000);
            assertTrue(Host.waitFor(() -> text(activity, R.id.tvServerStatus).equals("サーバー状態: ★ 使用中 (127.0.0.1)")));
        }

        // A 200 answer whose body is neither FREE nor BUSY must show as an unknown answer.
        answerOnce(activity, "200 OK", "HELLO");
        assertTrue(Host.waitFor(() -> text(activity, R.id.tvServerStatus).equals("サーバー状態: 不明応答")));
        // The error shows even though the body says FREE, so the status code is judged before the
        // body.
        answerOnce(activity, "500 Internal Server Error", "FREE");
        assertTrue(Host.waitFor(() -> text(activity, R.id.tvServerStatus).equals("サーバー状態: エラー")));

        ((TextView) activity.findViewById(R.id.editPort)).setText(String.valueOf(server.getPort()));
        server.stop();
        // Polled again until it shows: every poll of a stopped server gives the same answer.
        assertTrue(Host.waitFor(() -> {
            Host.advance(2000);
            return text(activity, R.id.tvServerStatus).equals("サーバー状態: 応答なし (オフライン?)");
        }));

        ((TextView) activity.findViewById(R.id.editPort)).setText("41001a");
        Host.advance(2000);
        // Checked right after the clock moves with no waitFor, so a port with a letter in it must
        // show as incomplete settings without any network answer.
        assertEquals("サーバー状態: 設定不備", text(activity, R.id.tvServerStatus));
    }

    /** Points the screen at a server that gives the next poll this one answer. */
    private static void answerOnce(MainActivity activity, String status, String body) throws Exception {
        // Backlog 1 and a single accept: the try closes the listener after its one answer, so a
        // later poll to this port gets no reply.
        ServerSocket other = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listener = other; Socket socket = listener.accept()) {
                // HTTP/1.0 with no headers, so the body ends where the socket closes.
                socket.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n" + body + "\n")
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (Exception ignored) {
            }
        }).start();
        ((TextView) activity.findViewById(R.id.editPort)).setText(String.valueOf(other.getLocalPort()));
        Host.advance(2000);
    }

    @Test
    public void pickingAFileShowsItsNameAndChoosesFileMode() {
        MainActivity activity = host.grantPermissions().launch();
        activity.findViewById(R.id.btnSelectFile).performClick();
        host.pickFile(activity, Uri.parse("content://media/external/audio/song.mp3"));
        // Only the last path segment is expected, and the pick must switch the mode to file.
        assertEquals("song.mp3", text(activity, R.id.editFilePath));
        assertTrue(((RadioButton) activity.findViewById(R.id.rbFile)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.rbMic)).isChecked());
    }

    @Test
    public void optionsAreShownAndCarriedInTheStartIntent() {
        host.pointAt(server);
        MainActivity activity = host.grantPermissions().launch();
        RadioButton mic = activity.findViewById(R.id.rbMic);
        RadioButton file = activity.findViewById(R.id.rbFile);
        // Checking either radio button must clear the other.
        file.setChecked(true);
        assertFalse(mic.isChecked());
        mic.setChecked(true);
        assertFalse(file.isChecked());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spinnerMic)).getAdapter().getCount());
        ((SeekBar) activity.findViewById(R.id.seekBoost)).setProgress(15);
        assertEquals("15", text(activity, R.id.tvBoostVal));

        activity.findViewById(R.id.btnSelectFile).performClick();
        host.pickFile(activity, Uri.parse("content://media/external/audio/song.mp3"));
        ((TextView) activity.findViewById(R.id.editWaitSec)).setText("1.5");
        ((CheckBox) activity.findViewById(R.id.chkNoiseCancel)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chkBoost)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chkServerMic)).setChecked(true);
        activity.findViewById(R.id.btnStart).performClick();

        // Nothing has delivered the started services in this test, so the start intent is still
        // queued here.
        Intent start = startedService();
        assertEquals(BroadcastService.ACTION_START, start.getAction());
        assertEquals("127.0.0.1", start.getStringExtra(BroadcastService.EXTRA_IP));
        assertEquals(String.valueOf(server.getPort()), start.getStringExtra(BroadcastService.EXTRA_PORT));
        assertEquals("file", start.getStringExtra(BroadcastService.EXTRA_MODE));
        assertEquals("content://media/external/audio/song.mp3", start.getStringExtra(BroadcastService.EXTRA_FILE_PATH));
        // The text 1.5 from the wait field must arrive as the float 1.5, compared with zero
        // tolerance.
        assertEquals(1.5f, start.getFloatExtra(BroadcastService.EXTRA_WAIT_SEC, 0), 0);
        assertTrue(start.getBooleanExtra(BroadcastService.EXTRA_NOISE_CANCEL, false));
        assertTrue(start.getBooleanExtra(BroadcastService.EXTRA_BOOST_ON, false));
        assertEquals(15, start.getIntExtra(BroadcastService.EXTRA_BOOST_LEVEL, 0));
        // The server mic box travels as EXTRA_RECV_STREAM.
        assertTrue(start.getBooleanExtra(BroadcastService.EXTRA_RECV_STREAM, false));
        assertEquals("放送状態: 開始中...", text(activity, R.id.tvBroadcastStatus));
    }

    @Test
    public void permissionsAreRequestedAtStartAndAMicrophoneRefusalIsToasted() {
        // No permissions are granted, so launching must request them, with the microphone first.
        MainActivity activity = host.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertEquals("マイクの権限が必要です", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startChecksSettingsFileAndMicrophonePermission() {
        // Without permissions or pointAt, the refusals come in order: an empty IP, file mode with
        // no file, then the missing microphone permission.
        MainActivity activity = host.launch();
        ((TextView) activity.findViewById(R.id.editIp)).setText("");
        activity.findViewById(R.id.btnStart).performClick();
        assertEquals("サーバーIPとポートを入力してください", dialogMessage());

        ((TextView) activity.findViewById(R.id.editIp)).setText("127.0.0.1");
        ((RadioButton) activity.findViewById(R.id.rbFile)).setChecked(true);
        activity.findViewById(R.id.btnStart).performClick();
        assertEquals("放送するファイルを選択してください", dialogMessage());

        ((RadioButton) activity.findViewById(R.id.rbMic)).setChecked(true);
        activity.findViewById(R.id.btnStart).performClick();
        assertEquals("マイクの権限が許可されていません", dialogMessage());
        // After those refusals no service intent with an action may be queued and start must stay
        // enabled.
        assertNull(startedService());
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
    }

    @Test
    public void stopTellsTheServerStopsTheServiceAndIdlesTheScreen() throws Exception {
        host.pointAt(server);
        MainActivity activity = host.grantPermissions().launch();
        activity.findViewById(R.id.btnStart).performClick();
        host.deliverStartedServices();
        // The broadcast counts as live once the server holds the connection.
        assertTrue(Host.waitFor(server::isBusy));

        activity.findViewById(R.id.btnStop).performClick();
        // /stop alone ends the broadcast on the server, before the service hears of the stop.
        assertTrue(Host.waitFor(() -> !server.isBusy() && !host.service.isBroadcasting()));
        // Only delivering the stop intent afterwards must lead to stopSelf.
        host.deliverStartedServices();
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        assertTrue(Host.waitFor(() -> text(activity, R.id.tvBroadcastStatus).equals("放送状態: 停止中")
                && activity.findViewById(R.id.btnStart).isEnabled()));
        assertFalse(activity.findViewById(R.id.btnStop).isEnabled());
    }

    @Test
    public void serviceStatusUpdatesTheScreenAndIsRestoredOnRebind() throws Exception {
        host.pointAt(server);
        MainActivity activity = host.grantPermissions().launch();
        activity.findViewById(R.id.btnStart).performClick();
        host.deliverStartedServices();
        String live = "放送状態: 放送中 (mic): 127.0.0.1";
        assertTrue(Host.waitFor(() -> text(activity, R.id.tvBroadcastStatus).equals(live)));
        // 0xFFFF0000 is opaque red, the expected colour of the live status.
        assertEquals(0xFFFF0000, ((TextView) activity.findViewById(R.id.tvBroadcastStatus)).getCurrentTextColor());
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
        assertTrue(activity.findViewById(R.id.btnStop).isEnabled());

        // A second screen built without the splash must get the live state back from the already
        // running service when it binds.
        MainActivity rebound = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> text(rebound, R.id.tvBroadcastStatus).equals(live)));
        assertTrue(rebound.findViewById(R.id.btnStop).isEnabled());

        // A bare status broadcast carrying the idle text must return the first screen's buttons to
        // idle.
        host.app.sendBroadcast(new Intent(BroadcastService.ACTION_STATUS_UPDATE)
                .putExtra(BroadcastService.EXTRA_STATUS_TEXT, "放送状態: 停止中"));
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.btnStart).isEnabled()));
        assertFalse(activity.findViewById(R.id.btnStop).isEnabled());
    }
}
