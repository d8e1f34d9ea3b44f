/*
 * Streams audio from the microphone or a file to an HTTP server as MP3 in MPEG-TS through
 * FFmpegKit, inside a foreground service, and can also play the server's return stream.
 * ACTION_START promotes the service to the foreground and hands the intent to startBroadcast. Its
 * worker thread checks /status, optionally starts playback, and resolves the input: the microphone
 * goes through a named pipe fed by an AudioRecord thread, and a content URI is converted for
 * FFmpegKit. It then builds the command and runs it asynchronously. The isRunning, recordRunning
 * and streamRunning flags are shared across executor threads and gate the worker loops, and
 * stopBroadcastInternal clears them and releases everything. Status text is cached and broadcast
 * within the package, so a UI bound through LocalBinder can read the last state.
 */
package com.elteto.rica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Works as both a started and a bound service, and at most one broadcast session runs at a time.
 */
public class BroadcastService extends Service {

    private static final String TAG = "BroadcastService";

    // 通知チャンネル関連
    private static final String NOTIF_CHANNEL_ID = "rica_caster_channel";

    // Audio設定 (44.1kHz / モノラル / 16bit PCM)
    private static final int SAMPLE_RATE = 44100;
    /**
     * Mono 16-bit at 44100 Hz is 44100 × 2 bytes = 88200 bytes of PCM per second, both for capture
     * and for playback.
     */
    private static final int CHANNEL_IN_CONF = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_OUT_CONF = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    // Actions
    public static final String ACTION_START = "com.elteto.rica.ACTION_START";
    public static final String ACTION_STOP = "com.elteto.rica.ACTION_STOP";
    /**
     * Sent with setPackage, so only receivers inside this app get the status broadcast.
     */
    public static final String ACTION_STATUS_UPDATE = "com.elteto.rica.STATUS_UPDATE";

    // Extras
    public static final String EXTRA_IP = "extra_ip";
    public static final String EXTRA_PORT = "extra_port";
    /**
     * Only "mic" selects pipe capture, and every other value is built as file input, except the
     * wait filter, which uses adelay only for exactly "file".
     */
    public static final String EXTRA_MODE = "extra_mode"; // "mic" or "file"
    public static final String EXTRA_FILE_PATH = "extra_file_path";
    /**
     * Read as a float, and the default 0 means no wait.
     */
    public static final String EXTRA_WAIT_SEC = "extra_wait_sec";
    public static final String EXTRA_NOISE_CANCEL = "extra_noise_cancel";
    public static final String EXTRA_BOOST_ON = "extra_boost_on";
    /**
     * Gain in dB for the boost filter, default 10.
     */
    public static final String EXTRA_BOOST_LEVEL = "extra_boost_level";
    public static final String EXTRA_RECV_STREAM = "extra_recv_stream";

    /**
     * Keys for the status broadcast; the colour is 0 for stopped, and the other calls pass
     * 0xFF0000 or 0x0000FF.
     */
    public static final String EXTRA_STATUS_TEXT = "extra_status_text";
    public static final String EXTRA_STATUS_COLOR = "extra_status_color";

    // Binder
    private final IBinder binder = new LocalBinder();

    // Internal components
    private volatile FFmpegSession ffmpegSession;
    /**
     * Written by the playback thread and released by either that thread's finally or
     * stopBroadcastInternal, and both null it afterwards.
     */
    private volatile AudioTrack audioTrack;
    /**
     * Set by the broadcast worker in mic mode and closed and cleared by stopBroadcastInternal.
     */
    private volatile String micPipePath;
    /**
     * Cached pool, so the broadcast worker, recorder, stream player and delayed-status task can
     * each block on their own thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Kept so that stopBroadcastInternal can cancel each task with interruption.
     */
    private volatile Future<?> broadcastFuture;
    private volatile Future<?> streamFuture;
    private volatile Future<?> recordFuture;

    // 管理フラグ
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Also keeps startServerStreamPlayback from starting a second player while one is active.
     */
    private final AtomicBoolean streamRunning = new AtomicBoolean(false);
    /**
     * Stop signal for the recorder loop, set before its task is submitted.
     */
    private final AtomicBoolean recordRunning = new AtomicBoolean(false);

    // 最後のステータス (UI復帰用に保持)
    private volatile String lastStatusText = "放送状態: 停止中";
    /**
     * Volatile because the worker threads and the FFmpegKit callback write it while the UI thread
     * reads it.
     */
    private volatile int lastStatusColor = 0;

    // 公開メソッド
    public boolean isBroadcasting() {
        // True from the moment a start is accepted, before the server check, until cleanup runs.
        return isRunning.get();
    }

    public String getLastStatusText() {
        return lastStatusText;
    }

    public int getLastStatusColor() {
        return lastStatusColor;
    }

    /**
     * Lets an in-process client call stopBroadcast and the status getters directly.
     */
    public class LocalBinder extends Binder {
        public BroadcastService getService() {
            return BroadcastService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance.
        return binder;
    }

    // ------------------------------------------------------------
    // ライフサイクル
    // ------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts its notification on Android O and
        // above.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action does nothing, and the service is not recreated after
        // being killed.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();
        if (action == null) return START_NOT_STICKY;

        switch (action) {
            case ACTION_START:
                // フォアグラウンドサービス開始
                // Start Foreground with Service Type for Android 10+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android R and above declares both the microphone and the media playback
                    // types, Q declares playback only, and older versions use the typeless call.
                    startForeground(NOTIF_ID, buildNotification("放送準備中..."), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIF_ID, buildNotification("放送準備中..."), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIF_ID, buildNotification("放送準備中..."));
                }
                
                // Returns at once, because the network check and FFmpeg start run on the executor.
                startBroadcast(intent);
                break;

            case ACTION_STOP:
                stopBroadcast();
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleanup first, then shutdownNow interrupts any task still alive, such as the
        // delayed-status sleeper.
        stopBroadcast();
        executor.shutdownNow();
        super.onDestroy();
    }

    // ------------------------------------------------------------
    // 放送ロジック
    // ------------------------------------------------------------

    private static final int NOTIF_ID = 1001;

    /**
     * A repeated ACTION_START while running is ignored, although onStartCommand has already
     * refreshed the foreground notification.
     */
    private void startBroadcast(Intent intent) {
        if (isRunning.getAndSet(true)) {
            // 既に起動中なら無視
            return;
        }

        // パラメータ取得
        final String ip = intent.getStringExtra(EXTRA_IP);
        // Kept as a string and concatenated directly into every URL.
        final String port = intent.getStringExtra(EXTRA_PORT);
        final String mode = intent.getStringExtra(EXTRA_MODE); // "mic", "file"
        final String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        final float waitSec = intent.getFloatExtra(EXTRA_WAIT_SEC, 0f);
        final boolean nc = intent.getBooleanExtra(EXTRA_NOISE_CANCEL, false);
        final boolean boostOn = intent.getBooleanExtra(EXTRA_BOOST_ON, false);
        // Used only when boostOn is true.
        final int boostLevel = intent.getIntExtra(EXTRA_BOOST_LEVEL, 10);
        final boolean recvStream = intent.getBooleanExtra(EXTRA_RECV_STREAM, false);

        // The server check, playback start, input setup and FFmpeg launch all happen on this
        // worker thread, in order.
        broadcastFuture = executor.submit(() -> {
            try {
                // 1. 放送枠の確認
                String statusResp = fetchStatus(ip, port);
                // A stop during the check has already cleaned up, so nothing more is started.
                if (!isRunning.get()) return;
                // A reply of "BUSY:host2" shows host2 (split with limit 2 keeps any later colons),
                // and a bare "BUSY" shows the default name. A null reply, from a timeout or an
                // error, counts as free.
                if (statusResp != null && statusResp.startsWith("BUSY")) {
                    String by = statusResp.contains(":") ? statusResp.split(":", 2)[1] : "他のユーザー";
                    // Cleanup is called with false so the stopped text does not overwrite this
                    // error.
                    sendStatusUpdate("エラー: " + by + " が使用中", 0xFF0000);
                    // 自分で止める
                    stopBroadcastInternal(false);
                    return;
                }

                // 2. 受信ストリーム再生開始 (もし有効なら)
                if (recvStream) {
                    // Playback is started before the push, so it runs even if the FFmpeg command
                    // later fails.
                    startServerStreamPlayback(ip, port);
                }

                // 3. 入力パス解決
                String inputPath = filePath;
                
                // Mic mode registers a FIFO and starts the recorder, whose open blocks until
                // FFmpeg opens the read side. Content URIs become an FFmpegKit SAF parameter, and
                // other paths pass through unchanged.
                if ("mic".equals(mode)) {
                    // マイク入力をパイプして FFmpeg に渡す
                    micPipePath = FFmpegKitConfig.registerNewFFmpegPipe(this);
                    inputPath = micPipePath; 
                    // マイク収録開始
                    startAudioRecordToPipe(micPipePath);
                } else if (inputPath != null && inputPath.startsWith("content://")) {
                    // ファイルプロトコル解決
                    inputPath = FFmpegKitConfig.getSafParameter(this, Uri.parse(inputPath), "r");
                }

                // 4. FFmpeg コマンド構築
                String targetUrl = "http://" + ip + ":" + port + "/";
                String cmd = buildFFmpegCommand(mode, inputPath, waitSec, nc, boostOn, boostLevel, targetUrl);
                Log.d(TAG, "FFmpeg command: " + cmd);

                // 5. 実行
                if (!isRunning.get()) {
                     // 既にキャンセルされていたら開始しない
                     Log.d(TAG, "Abort FFmpeg start: isRunning is false");
                     // isRunning only turns false inside stopBroadcastInternal, so returning here
                     // leaves nothing to clean up.
                     return;
                }

                // Reports the waiting state before FFmpeg starts.
                if (waitSec > 0) {
                    sendStatusUpdate("放送状態: 開始待機中 (" + waitSec + "s)...", 0x0000FF);
                    updateNotification("開始待機中: " + ip);
                }

                // executeAsync returns immediately, and this callback runs when the session ends
                // for any reason, including cancellation.
                ffmpegSession = FFmpegKit.executeAsync(cmd, session -> {
                    ReturnCode rc = session.getReturnCode();
                    Log.d("FFMPEG_DEBUG", "Return Code: " + rc);

                    // Logs that contain "503" or "Service Unavailable" are always reported. Other
                    // failures are reported only while isRunning holds, because a user stop has
                    // already cleared it.
                    if (!ReturnCode.isSuccess(rc)) {
                        String logs = session.getLogsAsString();
                        Log.e(TAG, "FFmpeg Error: " + logs);
                        // 503判定
                        if (logs != null && (logs.contains("503") || logs.contains("Service Unavailable"))) {
                            sendStatusUpdate("エラー: サーバーが使用中 (503)", 0xFF0000);
                        } else {
                            if (isRunning.get()) { // ユーザーによる停止時は表示しない
                                sendStatusUpdate("通信が切断されました (Code: " + rc + ")", 0xFF0000);
                            }
                        }
                    }
                    // FFmpeg終了時 -> 放送終了状態へ
                    stopBroadcastInternal(true);
                });
                
                 // セッション開始直後なのでまだ通知更新
                 if (isRunning.get()) {
                     // With a wait, a separate task sleeps waitSec × 1000 ms (1.5 gives 1500) and
                     // then shows the live status if the session is still running. An interrupt
                     // from shutdownNow ends it silently.
                     if (waitSec > 0) {
                        executor.submit(() -> {
                            try {
                                Thread.sleep((long)(waitSec * 1000));
                                if (isRunning.get()) {
                                    sendStatusUpdate("放送状態: 放送中 (" + mode + "): " + ip, 0xFF0000);
                                    updateNotification("放送中: " + ip);
                                }
                            } catch (InterruptedException e) { /* ignore */ }
                        });
                     } else {
                        // Without a wait, the live status is shown as soon as the session is
                        // launched.
                        sendStatusUpdate("放送状態: 放送中 (" + mode + "): " + ip, 0xFF0000);
                        updateNotification("放送中: " + ip);
                     }
                 }

                 // 関数終了時点で、内部で停止信号が来てるかチェック
                 // executeAsync した直後に stopBroadcast が呼ばれるかもしれない
                 if (!isRunning.get() && ffmpegSession != null) {
                     // A stop that arrives between launch and this check cancels this session by
                     // its id.
                     Log.d(TAG, "Stop signal detected immediately after start. Canceling FFmpeg.");
                     FFmpegKit.cancel(ffmpegSession.getSessionId());
                 }

            } catch (Exception e) {
                 // Any failure during setup shows its message and runs the full cleanup with the
                 // stopped status.
                 Log.e(TAG, "broadcast error", e);
                 sendStatusUpdate("放送エラー: " + e.getMessage(), 0xFF0000);
                 // ここでは停止処理も呼ぶ
                 stopBroadcastInternal(true);
            }
        });
    }

    /**
     * recordRunning is set before submitting, so the loop condition holds when the task starts.
     */
    private void startAudioRecordToPipe(String pipePath) {
        recordRunning.set(true);
        recordFuture = executor.submit(() -> {
            AudioRecord record = null;
            FileOutputStream fos = null;
            try {
                int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN_CONF, AUDIO_FORMAT);
                // The buffer is at least 4096 bytes and AudioRecord gets double that. If the
                // minimum were 3584, the internal buffer would be 8192 bytes, about 93 ms at 88200
                // B/s.
                int bufSize = Math.max(minBuf, 4096);
                
                // AudioRecord 初期化
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_IN_CONF, AUDIO_FORMAT, bufSize * 2);
                
                // On a failed init the task returns, and the finally block still clears the flag
                // and releases the recorder.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e(TAG, "AudioRecord init failed.");
                    return;
                }

                // Recording starts before the pipe opens, so captured samples are already waiting
                // once FFmpeg connects.
                record.startRecording();
                Log.d(TAG, "AudioRecord started. Opening pipe for writing...");

                // パイプへの書き込みストリームを開く
                // FileOutputStream を open すると、相手の open を待つ (fifo特性)
                fos = new FileOutputStream(pipePath);
                // Reached only after FFmpeg has opened the read end of the FIFO.
                Log.d(TAG, "Pipe opened for writing.");

                // 1024 bytes is 512 mono samples, about 11.6 ms of audio per write.
                byte[] buffer = new byte[1024]; // 1024 bytes per chunk
                // Stops when either flag clears, checked once per chunk.
                while (recordRunning.get() && isRunning.get()) {
                    int read = record.read(buffer, 0, buffer.length);
                    // Zero or negative results (AudioRecord error codes) are skipped and the loop
                    // continues.
                    if (read > 0) {
                        fos.write(buffer, 0, read);
                        fos.flush(); // 極力リアルタイムに
                    }
                }

            } catch (Exception e) {
                // Failures after a stop, such as writing to a pipe that was just closed, are not
                // logged because the flag is already clear.
                if (recordRunning.get()) {
                    Log.e(TAG, "AudioRecord to Pipe error", e);
                }
            } finally {
                // Clears the flag, then stops and releases the recorder and closes the pipe,
                // swallowing errors from each.
                recordRunning.set(false);
                Log.d(TAG, "Closing AudioRecord and Pipe.");
                
                if (record != null) {
                    try { record.stop(); record.release(); } catch (Exception e) {}
                }
                if (fos != null) {
                    try { fos.close(); } catch (Exception e) {}
                }
            }
        });
    }

    /**
     * Returns one command string that FFmpegKit parses, with the input path and URL in double
     * quotes. File mode with a 2 s wait and no other options gives ... -re -i "path" -af
     * "adelay=2000|2000" -acodec libmp3lame ... -f mpegts "url".
     */
    private String buildFFmpegCommand(String mode, String inputPath, float waitSec, boolean nc, boolean boost, int level, String url) {
        StringBuilder cmd = new StringBuilder();
        // -y overwrites without prompting.
        cmd.append("-hide_banner -y -v info ");

        // 入力オプション
        if ("mic".equals(mode)) {
            // 低遅延設定
            cmd.append("-analyzeduration 0 -probesize 32 ")
               .append("-fflags nobuffer -flags low_delay ")
               // PCMを明示
               .append("-f s16le -sample_rate 44100 -channels 1 ") 
               .append("-i \"").append(inputPath).append("\"");
        } else {
            // File の場合は -re (ネイティブ再生速度) を入れる
            cmd.append("-re -i \"").append(inputPath).append("\"");
        }

        // フィルタグラフ構築
        List<String> filters = new ArrayList<>();
        
        // Wait (Mute)
        if (waitSec > 0) {
            // File input delays both channels by the same number of ms. Other modes keep time but
            // silence everything while t ≤ waitSec, for example volume=0:enable='lte(t,1.5)'.
            if ("file".equals(mode)) {
                // The cast truncates, so 0.0005 s gives adelay=0|0.
                int ms = (int)(waitSec * 1000);
                filters.add("adelay=" + ms + "|" + ms);
            } else {
                filters.add("volume=0:enable='lte(t," + waitSec + ")'");
            }
        }

        // NC (FFTノイズ除去)
        if (nc) {
            // FFT denoiser with 10 dB noise reduction and a -30 dB noise floor.
            filters.add("afftdn=nr=10:nf=-30");
        }

        // Boost
        if (boost) {
            // Removes content below 100 Hz, adds level dB of gain, then compands; the '|' in the
            // points is safe inside the quoted -af value.
            filters.add("highpass=f=100,volume=" + level + "dB,compand=attacks=0:points=-30/-90|-20/-20|0/0");
        }

        // Filters are joined with commas in the order wait, noise reduction, boost. With none
        // enabled, -af is omitted.
        if (!filters.isEmpty()) {
            cmd.append(" -af \"");
            for (int i = 0; i < filters.size(); i++) {
                cmd.append(filters.get(i));
                if (i < filters.size() - 1) cmd.append(",");
            }
            cmd.append("\"");
        }

        // 出力 (MP3, MPEG-TS)
        cmd.append(" -acodec libmp3lame")
           .append(" -ab 128k")
           .append(" -ac 1")
           .append(" -ar 44100")
           .append(" -flush_packets 1") // 1パケットごとにバッファを送り出す
           .append(" -f mpegts")
           .append(" \"").append(url).append("\"");

        // Output is mono MP3 at 128k and 44100 Hz, with -flush_packets so each packet goes out
        // without buffering.
        return cmd.toString();
    }

    // ------------------------------------------------------------
    // ストリーム再生 (AudioTrack)
    // ------------------------------------------------------------
    
    private void startServerStreamPlayback(final String ip, final String port) {
        // Returns at once if a player is already active.
        if (streamRunning.getAndSet(true)) return;

        streamFuture = executor.submit(() -> {
            // At least 8192 bytes, used for both the AudioTrack buffer and each pipe read.
            int bufSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT_CONF, AUDIO_FORMAT), 8192);
            // A fresh FIFO per call, closed in this task's finally.
            String decodePipePath = FFmpegKitConfig.registerNewFFmpegPipe(this);
            // Plays the server's /stream path, unlike the push, which goes to the root.
            String streamUrl = "http://" + ip + ":" + port + "/stream";

            // MPEG-TSストリーム -> s16le PCM へのデコード
            String cmd = String.format(Locale.US,
                    "-hide_banner -y -rw_timeout 5000000 -v info -f mpegts -analyzeduration 0 -probesize 32 -fflags nobuffer+discardcorrupt -flags low_delay -i \"%s\" -f s16le -ac 1 -ar %d \"%s\"",
                    streamUrl, SAMPLE_RATE, decodePipePath);
            
            // rw_timeout is in microseconds, so 5000000 abandons a stalled read after 5 s. The
            // output is raw mono s16le at the AudioTrack's rate.
            Log.d(TAG, "Starting stream decode: " + cmd);
            // The callback only logs, and the playback loop sees the end of the session as end of
            // stream on the pipe.
            FFmpegSession decSession = FFmpegKit.executeAsync(cmd, s -> {
                Log.d(TAG, "Stream decode session finished with state " + s.getState() + " and rc " + s.getReturnCode());
                String logs = s.getLogsAsString();
                if (logs != null && !logs.isEmpty()) {
                    Log.v(TAG, "[FFmpeg Decode Logs]\n" + logs);
                }
            });

            FileInputStream fis = null;
            try {
                // Media usage with music content type, used by both construction paths.
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                AudioFormat fmt = new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AUDIO_FORMAT)
                        .setChannelMask(CHANNEL_OUT_CONF)
                        .build();

                // API M and above uses the builder in streaming mode, and older versions use the
                // equivalent constructor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    audioTrack = new AudioTrack.Builder()
                            .setAudioAttributes(attrs)
                            .setAudioFormat(fmt)
                            .setBufferSizeInBytes(bufSize)
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .build();
                } else {
                    audioTrack = new AudioTrack(attrs, fmt, bufSize, AudioTrack.MODE_STREAM, 0);
                }

                // Opening the FIFO blocks until the decoder opens its write side, so play() starts
                // only once data can flow.
                fis = new FileInputStream(decodePipePath);
                audioTrack.play();
                Log.d(TAG, "AudioTrack playing, reading from pipe...");

                byte[] buffer = new byte[bufSize];
                int read;
                // The flag is checked only between reads, and the loop also ends at end of stream
                // when the decoder closes its side, for example after FFmpegKit.cancel().
                while (streamRunning.get() && (read = fis.read(buffer)) != -1) {
                    if (read > 0) {
                        // Blocking write in stream mode, which paces the loop at the playback
                        // rate.
                        audioTrack.write(buffer, 0, read);
                    }
                }
                Log.d(TAG, "Stream playback loop finished.");

            } catch (Exception e) {
                // Errors after a stop are expected and are not logged.
                if (streamRunning.get()) Log.e(TAG, "stream playback error", e);
            } finally {
                // Clears the flag, cancels the decoder, closes the pipe and releases the track,
                // whichever way the loop ended.
                streamRunning.set(false);
                if (decSession != null) FFmpegKit.cancel(decSession.getSessionId());
                FFmpegKitConfig.closeFFmpegPipe(decodePipePath);
                if (fis != null) try { fis.close(); } catch (IOException e) {}
                if (audioTrack != null) {
                    try { audioTrack.stop(); audioTrack.release(); } catch (Exception e) {}
                    audioTrack = null;
                }
            }
        });
    }

    // ------------------------------------------------------------
    // 停止処理
    // ------------------------------------------------------------
    
    public void stopBroadcast() {
        // Entry point for the UI through the binder and for ACTION_STOP. It posts the stopped
        // status and then ends the service.
        stopBroadcastInternal(true);
        stopSelf(); // サービス自体も終了
    }

    /**
     * Also called from the FFmpegKit completion callback, from the BUSY path and from the worker's
     * exception handler.
     */
    private void stopBroadcastInternal(boolean sendUpdate) {
        // isRunningチェックより先に FFmpeg の停止命令を送る
        FFmpegKit.cancel();

        // Only the first caller runs the cleanup. After a user stop, the session callback's later
        // call returns here.
        if (!isRunning.getAndSet(false)) {
            // 二重呼び出し防止
            ffmpegSession = null; 
            return;
        }
        Log.d(TAG, "stopBroadcastInternal: cleanup execution");

        // cancel(true) interrupts each task, including the broadcast worker when this runs on that
        // worker itself.
        if (broadcastFuture != null) {
            broadcastFuture.cancel(true);
            broadcastFuture = null;
        }
        if (recordFuture != null) {
            recordFuture.cancel(true);
            recordFuture = null;
        }
        if (streamFuture != null) {
            streamFuture.cancel(true);
            streamFuture = null;
        }

        // Clearing these lets the recorder and player loops exit at their next check.
        streamRunning.set(false);
        recordRunning.set(false);

        // FFmpegSession null化
        ffmpegSession = null;
        // Closing the mic pipe makes a pending recorder write fail, and that error goes unlogged
        // because recordRunning is already clear.
        if (micPipePath != null) {
            FFmpegKitConfig.closeFFmpegPipe(micPipePath);
            micPipePath = null;
        }
        // Released here as well, so playback stops without waiting for the player thread's next
        // loop check.
        if (audioTrack != null) {
            try { audioTrack.stop(); audioTrack.release(); } catch (Exception e) {}
            audioTrack = null;
        }

        // false keeps an error text already shown, as in the BUSY case.
        if (sendUpdate) {
            sendStatusUpdate("放送状態: 停止中", 0);
        }

        // Removes the notification and leaves foreground state; the service itself ends only
        // through stopSelf.
        stopForeground(true); // 通知消去
    }

    // ------------------------------------------------------------
    // ヘルパーメソッド
    // ------------------------------------------------------------

    private String fetchStatus(String ip, String port) {
        // GETs /status with 1.5 s connect and read timeouts and returns the first line. Any
        // failure, including HTTP error codes that make getInputStream throw, gives null, and an
        // empty body gives null too.
        HttpURLConnection con = null;
        try {
            URL url = new URL("http://" + ip + ":" + port + "/status");
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(1500);
            con.setReadTimeout(1500);
            con.setRequestMethod("GET");
            con.connect();
            BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String line = r.readLine();
            r.close();
            con.disconnect();
            return line;
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Caches the text before broadcasting, so a UI that binds later can read the same state
     * through the getters.
     */
    private void sendStatusUpdate(String text, int color) {
        lastStatusText = text;
        lastStatusColor = color;
        Intent intent = new Intent(ACTION_STATUS_UPDATE);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATUS_TEXT, text);
        intent.putExtra(EXTRA_STATUS_COLOR, color);
        sendBroadcast(intent);
    }

    // 通知関連
    private void createNotificationChannel() {
        // Channels exist only on Android O and above, and IMPORTANCE_LOW posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIF_CHANNEL_ID,
                    "RICA Caster 放送",
                    NotificationManager.IMPORTANCE_LOW // 音鳴らさない程度
            );
            channel.setDescription("放送中のバックグラウンド通知");
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    /**
     * Tapping opens MainActivity and reuses it if it is already on top. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
     */
    private Notification buildNotification(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
                .setContentTitle("RICA Caster")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * Posting under the foreground NOTIF_ID replaces the current notification's text in place.
     */
    private void updateNotification(String text) {
        Notification n = buildNotification(text);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIF_ID, n);
        }
    }
}
