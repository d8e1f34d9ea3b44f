/*
 * Drives BroadcastService end to end through the real main screen. Each test clicks the screen's
 * buttons and hands the recorded service intents to Host's one service instance. It then polls
 * with Host.waitFor until the screen, the app's status broadcasts, the server's received file, the
 * log or the ffmpeg child processes show the expected state. setUp gives every test a new
 * BroadcastServer on a free loopback port, granted permissions, settings pointing at that server
 * and a launch through the splash screen. An ffmpeg executable on the PATH is needed for the tone
 * file and the server's /stream.
 */
package com.elteto.rica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import broadcastserver.BroadcastServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The service's jobs, through MainActivity as the app starts it, with ffmpeg and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastServiceTest {

    private static final String LIVE_MIC = "放送状態: 放送中 (mic): 127.0.0.1";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private BroadcastServer server;
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which pointAt reads back through getPort
        // since the socket is bound here.
        server = new BroadcastServer(InetAddress.getLoopbackAddress(), 0, folder.newFile("received.ts"));
        server.start();
        host = new Host().grantPermissions().pointAt(server);
        activity = host.launch();
    }

    @After
    public void tearDown() throws Exception {
        host.service.onDestroy();
        // In anFfmpegFailure the server is already stopped; stopping again only closes a closed
        // socket and finds no broadcaster to end.
        server.stop();
    }

    /**
     * Robolectric only records startService, so the click alone never reaches the service;
     * delivering feeds the queued intents to onStartCommand in order.
     */
    private void start() {
        activity.findViewById(R.id.btnStart).performClick();
        host.deliverStartedServices();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tvBroadcastStatus)).getText().toString();
    }

    /**
     * Searches every broadcast sent so far, not just the latest, so a status that was quickly
     * replaced still counts; String.valueOf turns a missing extra into "null" rather than failing.
     */
    private boolean sentStatus(String prefix) {
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent ->
                String.valueOf(intent.getStringExtra(BroadcastService.EXTRA_STATUS_TEXT)).startsWith(prefix));
    }

    /**
     * True once the received file grows by more than 1000 bytes past its length at the call; the
     * server appends, so earlier bytes don't count.
     */
    private boolean receiving() throws InterruptedException {
        long before = server.getReceivedFile().length();
        return Host.waitFor(() -> server.getReceivedFile().length() > before + 1000);
    }

    private static String ffmpegCommand() {
        return ShadowLog.getLogsForTag("BroadcastService").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("FFmpeg command: ")).reduce((a, b) -> b).orElse("");
    }

    /**
     * Counts live ffmpeg processes among all descendants of this JVM, which includes any the
     * in-process server starts for /stream.
     */
    private static long ffmpegRunning() {
        return ProcessHandle.current().descendants()
                .filter(p -> p.isAlive() && p.info().command().orElse("").endsWith("ffmpeg")).count();
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void fileModeStreamsTheFileWithItsFilters() throws Exception {
        File tone = folder.newFile("tone.mp3");
        // Makes a 30-second 440 Hz mono MP3 so the picked document holds real audio; ffmpeg must
        // exit with 0.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=30", "-ac", "1", tone.getPath()).start().waitFor());
        Uri uri = Uri.parse("content://media/external/audio/tone.mp3");
        shadowOf(host.app.getContentResolver()).registerInputStream(uri, new FileInputStream(tone));
        activity.findViewById(R.id.btnSelectFile).performClick();
        host.pickFile(activity, uri);
        ((TextView) activity.findViewById(R.id.editWaitSec)).setText("1");
        ((CheckBox) activity.findViewById(R.id.chkNoiseCancel)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.chkBoost)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.seekBoost)).setProgress(12);
        start();

        assertTrue(Host.waitFor(() -> status().equals("放送状態: 放送中 (file): 127.0.0.1")));
        assertTrue(receiving());
        // With a wait of 1 and boost 12 the chain must start adelay=1000|1000, the second given as
        // 1000 ms twice, then afftdn, highpass, volume=12dB and compand in that order; the command
        // is the failure message.
        assertTrue(ffmpegCommand(), ffmpegCommand().contains(
                " -af \"adelay=1000|1000,afftdn=nr=10:nf=-30,highpass=f=100,volume=12dB,compand="));
    }

    @Test
    public void aBusyServerIsRefused() throws Exception {
        // A chunked POST that is never finished makes the server hold this socket as its
        // broadcaster, so it stays busy until the try block closes it.
        try (Socket other = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            OutputStream out = other.getOutputStream();
            out.write("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            assertTrue(Host.waitFor(server::isBusy));
            start();
            assertTrue(Host.waitFor(() -> sentStatus("エラー: 127.0.0.1 が使用中")));
            assertTrue(Host.waitFor(() -> !host.service.isBroadcasting()));
            assertEquals("", ffmpegCommand());
        }
    }

    @Test
    public void micModeSendsTheRecordingThroughThePipeToTheServer() throws Exception {
        start();
        assertTrue(Host.waitFor(() -> status().equals(LIVE_MIC)));
        assertTrue(receiving());
        // No mode was chosen, so the default microphone must feed ffmpeg raw signed 16-bit
        // little-endian PCM at 44100 Hz, one channel, from a quoted input path.
        assertTrue(ffmpegCommand().contains("-f s16le -sample_rate 44100 -channels 1 -i \""));
    }

    @Test
    public void serverMicIsDecodedIntoTheAudioTrack() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // The listener is registered statically on ShadowAudioTrack, so the finally removes it to
        // keep it from counting bytes in later tests.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            ((CheckBox) activity.findViewById(R.id.chkServerMic)).setChecked(true);
            start();
            assertTrue(Host.waitFor(() -> played.get() > 44100));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void stopEndsFfmpegRemovesThePipesAndTheNotification() throws Exception {
        ((CheckBox) activity.findViewById(R.id.chkServerMic)).setChecked(true);
        start();
        // With the server mic on, at least two ffmpeg processes must be running before stop, so
        // the later count of 0 shows they all ended.
        assertTrue(Host.waitFor(() -> status().equals(LIVE_MIC) && ffmpegRunning() >= 2));

        activity.findViewById(R.id.btnStop).performClick();
        host.deliverStartedServices();
        File pipes = new File(host.app.getCacheDir(), "pipes");
        assertTrue(Host.waitFor(() -> ffmpegRunning() == 0 && pipes.list().length == 0));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertEquals("放送状態: 停止中", status());
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
    }

    @Test
    public void aStopDuringTheStatusCheckStartsNoRecorderAndLeavesNoPipe() throws Exception {
        // Accepts the status check but answers only when the test chooses, so the stop click lands
        // while the check is still waiting.
        try (ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ((TextView) activity.findViewById(R.id.editPort)).setText(String.valueOf(slow.getLocalPort()));
            start();
            try (Socket statusCheck = slow.accept()) {
                activity.findViewById(R.id.btnStop).performClick();
                host.deliverStartedServices();
                // Content-Length 5 covers FREE and its newline; a free answer would let recording
                // start if the earlier stop were ignored.
                statusCheck.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nFREE\n".getBytes(StandardCharsets.US_ASCII));
                Thread.sleep(1000);
            }
        }
        String[] pipes = new File(host.app.getCacheDir(), "pipes").list();
        assertTrue(pipes == null || pipes.length == 0);
        assertTrue(ShadowLog.getLogsForTag("BroadcastService").stream().noneMatch(log -> log.msg.startsWith("AudioRecord started")));
    }

    @Test
    public void anFfmpegFailureIsReportedAndTheScreenReturnsToIdle() throws Exception {
        start();
        assertTrue(Host.waitFor(() -> status().equals(LIVE_MIC)));
        server.stop();
        assertTrue(Host.waitFor(() -> sentStatus("通信が切断されました (Code: ")));
        assertTrue(Host.waitFor(() -> status().equals("放送状態: 停止中")));
        assertFalse(host.service.isBroadcasting());
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
    }

    @Test
    public void notificationGoesFromPreparingToWaitingToBroadcastingAndOpensTheScreen() throws Exception {
        ((TextView) activity.findViewById(R.id.editWaitSec)).setText("1");
        start();
        // Read straight after delivery, before the main looper runs, so it is the first foreground
        // notification, the preparing text.
        Notification first = shadowOf(host.service).getLastForegroundNotification();
        assertEquals("放送準備中...", text(first));
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertTrue(Host.waitFor(() -> shadowOf(manager).getNotification(1001) != null
                && text(shadowOf(manager).getNotification(1001)).equals("開始待機中: 127.0.0.1")));
        assertTrue(Host.waitFor(() -> text(shadowOf(manager).getNotification(1001)).equals("放送中: 127.0.0.1")));
        // In mic mode a wait of 1 second is expected as muting while t is at most 1.0, not as the
        // adelay used in file mode.
        assertTrue(ffmpegCommand().contains("volume=0:enable='lte(t,1.0)'"));

        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
