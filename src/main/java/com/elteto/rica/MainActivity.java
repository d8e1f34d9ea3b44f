/*
 * Provides the single control screen that starts and stops a broadcast run by BroadcastService and
 * mirrors the service's state. onCreate wires the views and restores IP and port from
 * SharedPreferences, then requests permissions. It also starts a two-second poll of the server's
 * /status endpoint on a background executor, registers for the service's status intents and binds
 * to the service. Start and Stop send ACTION_START or ACTION_STOP intents and flip the buttons
 * through setUiState, while status from the binder or from status intents goes through
 * updateBroadcastStatus on the main thread. The executor, the main Handler and the isBroadcasting
 * flag are shared by these paths, and onDestroy tears them down and saves preferences.
 */
package com.elteto.rica;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.DynamicColors;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    /**
     * Preference file and keys; only IP and port are persisted, written by savePreferences and
     * read by restorePreferences.
     */
    private static final String PREFS_NAME = "rica_prefs";
    private static final String PREF_IP    = "pref_ip";
    private static final String PREF_PORT  = "pref_port";

    // UI Components
    private TextInputEditText editIp, editPort, editFilePath, editWaitSec;
    private TextView tvServerStatus, tvBroadcastStatus, tvBoostVal;
    private RadioButton rbMic, rbFile;
    private Spinner spinnerMic;
    private CheckBox chkServerMic, chkNoiseCancel, chkBoost;
    private SeekBar seekBoost;
    private MaterialButton btnStart, btnStop;

    // Logic
    private boolean isBroadcasting = false;
    /**
     * The self-rescheduling poll task is kept so stopStatusPolling can remove this same instance
     * from mainHandler.
     */
    private Runnable statusPoller;
    /**
     * Holds the URI string of the picked audio file, not a filesystem path. It is null until a
     * file is chosen, and onStartClicked refuses file mode while it is null or empty.
     */
    private String selectedFilePath = null;
    /**
     * A cached pool runs the blocking HTTP calls off the main thread; each poll and each stop
     * request submits its own task, and onDestroy interrupts them with shutdownNow.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Main-looper handler used both to schedule the poller and to hand results from executor
     * threads back to the views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Service Binding
    private BroadcastService boundService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onDestroy;
     * onDestroy checks it before unbinding.
     */
    private boolean serviceBound = false;

    /**
     * On connect it reads the service's current state, so a screen recreated during a running
     * broadcast shows the last status and an enabled Stop button instead of the idle state set in
     * onCreate.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the service to return its LocalBinder, which holds for a bind
            // within the same process.
            BroadcastService.LocalBinder lb = (BroadcastService.LocalBinder) binder;
            boundService = lb.getService();
            serviceBound = true;
            // When the service is idle nothing is changed, so the setUiState(false) default from
            // onCreate stays.
            if (boundService.isBroadcasting()) {
                updateBroadcastStatus(boundService.getLastStatusText(),
                        boundService.getLastStatusColor(), true);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            boundService = null;
        }
    };

    /**
     * Receives the service's status intents and treats any text containing 停止中 as the end of
     * broadcasting, which returns the buttons to idle.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (!BroadcastService.ACTION_STATUS_UPDATE.equals(intent.getAction())) return;
            String text     = intent.getStringExtra(BroadcastService.EXTRA_STATUS_TEXT);
            // A missing color falls back to black, which is nonzero, so updateBroadcastStatus
            // still applies it while broadcasting.
            int    color    = intent.getIntExtra(BroadcastService.EXTRA_STATUS_COLOR, Color.BLACK);
            // A null text counts as still broadcasting, and updateBroadcastStatus then keeps the
            // old text.
            boolean isStopping = text != null && text.contains("停止中");
            updateBroadcastStatus(text, color, !isStopping);
        }
    };

    // Permission Launchers
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        // Only the microphone result is checked, and a key absent from the result
                        // map yields null, which Boolean.TRUE.equals treats as denied.
                        boolean mic = Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO));
                        if (!mic) Toast.makeText(this, "マイクの権限が必要です", Toast.LENGTH_LONG).show();
                    });

    /**
     * GetContent returns a content URI; its string form is kept for the service while the field
     * shows only the display name, and picking a file also switches the source to file mode.
     */
    private final ActivityResultLauncher<String> audioFileLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // Null means the picker was cancelled, so the previous selection is kept.
                if (uri == null) return;
                selectedFilePath = uri.toString();
                editFilePath.setText(getFileDisplayName(uri));
                rbFile.setChecked(true);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // From here on content draws behind the system bars; the inset listener below pads the
        // layout for them.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Handle Splash Screen API for Android 12+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Delays the splash dismissal until both the icon animation and a 1000 ms minimum have
            // passed. Example: an 800 ms animation started 300 ms ago gives max(800, 1000) - 300 =
            // 700 ms of waiting; if 1200 ms have already passed, max(0, 1000 - 1200) = 0 and the
            // fade starts at once.
            getSplashScreen().setOnExitAnimationListener(splashScreenView -> {
                // Ensure the splash screen stays for at least the duration of the icon animation
                // or a minimum time if no animation is defined.
                long duration = splashScreenView.getIconAnimationDuration() != null 
                        ? splashScreenView.getIconAnimationDuration().toMillis() : 0;
                // Without an animation start time, start is now, so elapsed is 0 and the wait is
                // the full maximum of the duration and 1000 ms.
                long start = splashScreenView.getIconAnimationStart() != null 
                        ? splashScreenView.getIconAnimationStart().toEpochMilli() : System.currentTimeMillis();
                
                long elapsed = System.currentTimeMillis() - start;
                
                // 最低でも1000ms (1秒) は確実に表示させる
                long minVisibilityDuration = 1000;
                long remainingTime = Math.max(0, Math.max(duration, minVisibilityDuration) - elapsed);

                // The splash view stays on screen until remove() runs in onAnimationEnd; removing
                // it earlier would cut off the 400 ms fade.
                splashScreenView.postDelayed(() -> {
                    // フェードアウトアニメーション
                    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(
                            splashScreenView, View.ALPHA, 1f, 0f);
                    fadeOut.setDuration(400); // 0.4秒かけてスッと消す
                    fadeOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            splashScreenView.remove();
                        }
                    });
                    fadeOut.start();
                }, remainingTime);
            });
        }

        // Apply Dynamic Colors (Material You)
        DynamicColors.applyToActivityIfAvailable(this);

        setContentView(R.layout.activity_main);

        // --- 1. アプリ本体セットアップ ---
        
        // IPとPort、各種コントロールの紐付け
        bindViews();
        // restorePreferences and setupListeners use fields assigned by bindViews, so this order
        // must hold.
        restorePreferences();
        setupListeners();
        requestRequiredPermissions();
        populateMicSpinner();
        // The first poll runs on the next main-loop pass and reads the IP and port restored above.
        startStatusPolling();
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity, not only while it is visible.
        registerStatusReceiver();

        Intent serviceIntent = new Intent(this, BroadcastService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback may later
        // override the idle UI set next.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // This runs synchronously, while onServiceConnected arrives later on the main thread, so a
        // running broadcast's state overrides this idle default.
        setUiState(false); // 初期状態はここで確定

        // --- 2. システムインセット (ステータスバー/ノッチ対策) ---
        // Apply window insets to avoid content overlapping system bars
        View statusBarBg = findViewById(R.id.status_bar_bg);
        View contentContainer = findViewById(R.id.content_container);
        
        // The root keeps only the side insets. The top inset is filled by sizing status_bar_bg,
        // and the bottom inset is added to the container's padding. Example: at density 2.75 the
        // base margin is (int) 44.0 = 44 px, and a 63 px navigation bar makes the bottom padding
        // 107 px.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            
            // ステータスバーのダミービューの高さをシステムバーの高さに合わせる
            if (statusBarBg != null) {
                statusBarBg.getLayoutParams().height = systemBars.top;
                statusBarBg.requestLayout();
            }

            // ルートのパディングを0にしてエッジツーエッジ
            v.setPadding(systemBars.left, 0, systemBars.right, 0);
            
            // コンテナにはナビゲーションバー等の下方向インセットのみ適用
            // 既存の16dpを維持・加算
            if (contentContainer != null) {
                float density = getResources().getDisplayMetrics().density;
                int baseMargin = (int) (16 * density);
                contentContainer.setPadding(baseMargin, baseMargin, baseMargin, baseMargin + systemBars.bottom);
            }
            
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling stops first so no further poll tasks are queued; unregistering relies on
        // registerStatusReceiver having run in onCreate.
        stopStatusPolling();
        unregisterReceiver(statusReceiver);
        if (serviceBound) {
            // Unbinding does not stop a service that was also started with startService or
            // startForegroundService, so a running broadcast continues after the screen closes.
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Saves the last typed IP and port even if Start was never pressed.
        savePreferences();
        // shutdownNow rejects later submissions and interrupts HTTP tasks that are still running.
        executor.shutdownNow();
    }

    /**
     * Assigns every view field the other methods use, so it must run before any of them.
     */
    private void bindViews() {
        editIp         = findViewById(R.id.editIp);
        editPort       = findViewById(R.id.editPort);
        tvServerStatus = findViewById(R.id.tvServerStatus);
        rbMic          = findViewById(R.id.rbMic);
        rbFile         = findViewById(R.id.rbFile);
        spinnerMic     = findViewById(R.id.spinnerMic);
        editFilePath   = findViewById(R.id.editFilePath);
        editWaitSec    = findViewById(R.id.editWaitSec);
        chkServerMic   = findViewById(R.id.chkServerMic);
        chkNoiseCancel = findViewById(R.id.chkNoiseCancel);
        chkBoost       = findViewById(R.id.chkBoost);
        seekBoost      = findViewById(R.id.seekBoost);
        tvBoostVal     = findViewById(R.id.tvBoostVal);
        tvBroadcastStatus = findViewById(R.id.tvBroadcastStatus);
        btnStart       = findViewById(R.id.btnStart);
        btnStop        = findViewById(R.id.btnStop);
    }

    private void setupListeners() {
        btnStart.setOnClickListener(v -> onStartClicked());
        btnStop.setOnClickListener(v -> onStopClicked());

        // Checking either source button unchecks the other; onStartClicked treats anything other
        // than rbMic checked as file mode.
        rbMic.setOnCheckedChangeListener((v, checked) -> { if (checked) rbFile.setChecked(false); });
        rbFile.setOnCheckedChangeListener((v, checked) -> { if (checked) rbMic.setChecked(false); });

        // The picker is limited to audio MIME types.
        findViewById(R.id.btnSelectFile).setOnClickListener(v -> audioFileLauncher.launch("audio/*"));

        seekBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label mirrors the raw progress value, which onStartClicked sends unchanged as
            // the boost level.
            @Override public void onProgressChanged(SeekBar s, int p, boolean b) { tvBoostVal.setText(String.valueOf(p)); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one request, launching
     * nothing when all are held. Android 13 and later ask for READ_MEDIA_AUDIO and
     * POST_NOTIFICATIONS, and older versions ask for READ_EXTERNAL_STORAGE.
     */
    private void requestRequiredPermissions() {
        List<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.READ_MEDIA_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (!missing.isEmpty()) {
            permissionLauncher.launch(missing.toArray(new String[0]));
        }
    }

    /**
     * Fills the spinner with a fixed list of three microphone-source labels.
     */
    private void populateMicSpinner() {
        String[] options = {"デフォルトマイク (MIC)", "ハンズフリー (VOICE_COMMUNICATION)", "カムコーダー (CAMCORDER)"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMic.setAdapter(adapter);
    }

    /**
     * After each check the runnable reposts itself 2000 ms later, so the interval counts from when
     * the request is dispatched, not from when the HTTP result arrives.
     */
    private void startStatusPolling() {
        statusPoller = new Runnable() {
            @Override public void run() {
                checkServerStatus();
                mainHandler.postDelayed(this, 2000);
            }
        };
        mainHandler.post(statusPoller);
    }

    private void stopStatusPolling() {
        // removeCallbacks drops the pending repost; a poll already handed to the executor still
        // finishes and posts its label.
        if (statusPoller != null) mainHandler.removeCallbacks(statusPoller);
    }

    /**
     * Validates the fields on the main thread, then makes one GET /status with 1 s connect and
     * read timeouts on the executor and maps the first response line to a label and color. FREE
     * means idle, and a line starting with BUSY means in use, showing any text after the first
     * colon as the user. Anything else is shown as an unknown reply.
     */
    private void checkServerStatus() {
        String ip = getIp(), port = getPort();
        // The port must be digits only; an invalid setup shows a gray label without any network
        // call.
        if (ip.isEmpty() || port.isEmpty() || !port.matches("\\d+")) {
            tvServerStatus.setText("サーバー状態: 設定不備");
            tvServerStatus.setTextColor(Color.GRAY);
            return;
        }
        executor.execute(() -> {
            String label; int color;
            HttpURLConnection conn = null;
            try {
                URL url = new URL("http://" + ip + ":" + port + "/status");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(1000); conn.setReadTimeout(1000);
                conn.setRequestMethod("GET"); conn.connect();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String resp = br.readLine(); br.close(); conn.disconnect();
                if ("FREE".equals(resp)) {
                    label = "サーバー状態: ■ 待機中 (放送可)"; color = Color.parseColor("#008000");
                } else if (resp != null && resp.startsWith("BUSY")) {
                    // A split limit of 2 keeps colons inside the user text, so BUSY:a:b shows a:b,
                    // and a plain BUSY shows the fallback label.
                    String user = resp.contains(":") ? resp.split(":", 2)[1] : "不明";
                    label = "サーバー状態: ★ 使用中 (" + user + ")"; color = Color.parseColor("#FFA500");
                } else { label = "サーバー状態: 不明応答"; color = Color.GRAY; }
            } catch (Exception e) {
                // Failures are told apart only by the exception message: text containing timeout
                // or connect shows as offline, and anything else as a generic error.
                String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                if (msg.contains("timeout") || msg.contains("connect")) {
                    label = "サーバー状態: 応答なし (オフライン?)"; color = Color.GRAY;
                } else { label = "サーバー状態: エラー"; color = Color.GRAY; }
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Final copies are needed because lambdas capture only effectively final locals, and
            // label and color are assigned in several branches.
            String fl = label; int fc = color;
            mainHandler.post(() -> { tvServerStatus.setText(fl); tvServerStatus.setTextColor(fc); });
        });
    }

    /**
     * Checks in order that no broadcast is running, IP and port are present, a file is chosen in
     * file mode and the microphone is permitted in mic mode; the first failure shows a dialog and
     * returns. It then packs all settings into one ACTION_START intent and switches the UI to
     * broadcasting before the service reports anything.
     */
    private void onStartClicked() {
        if (isBroadcasting) return;
        String ip = getIp(), port = getPort();
        if (ip.isEmpty() || port.isEmpty()) {
            showError("サーバーIPとポートを入力してください"); return;
        }
        boolean isMicMode = rbMic.isChecked();
        if (!isMicMode && (selectedFilePath == null || selectedFilePath.isEmpty())) {
            showError("放送するファイルを選択してください"); return;
        }
        if (isMicMode && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            showError("マイクの権限が許可されていません"); return;
        }
        float waitSec = 0f;
        try {
            String w = editWaitSec.getText() != null ? editWaitSec.getText().toString().trim() : "0";
            // An empty or null field gives 0, and an unparsable value leaves waitSec at 0; for
            // example " 2.5 " trims to 2.5.
            waitSec = Float.parseFloat(w.isEmpty() ? "0" : w);
        } catch (NumberFormatException ignored) {}

        // Persisting here keeps the IP and port used even if the process dies before onDestroy.
        savePreferences();

        Intent serviceIntent = new Intent(this, BroadcastService.class);
        serviceIntent.setAction(BroadcastService.ACTION_START);
        serviceIntent.putExtra(BroadcastService.EXTRA_IP, ip);
        serviceIntent.putExtra(BroadcastService.EXTRA_PORT, port);
        serviceIntent.putExtra(BroadcastService.EXTRA_MODE, isMicMode ? "mic" : "file");
        // The service always receives a string, empty when no file was picked.
        serviceIntent.putExtra(BroadcastService.EXTRA_FILE_PATH, selectedFilePath != null ? selectedFilePath : "");
        serviceIntent.putExtra(BroadcastService.EXTRA_WAIT_SEC, waitSec);
        serviceIntent.putExtra(BroadcastService.EXTRA_NOISE_CANCEL, chkNoiseCancel.isChecked());
        serviceIntent.putExtra(BroadcastService.EXTRA_BOOST_ON, chkBoost.isChecked());
        serviceIntent.putExtra(BroadcastService.EXTRA_BOOST_LEVEL, seekBoost.getProgress());
        serviceIntent.putExtra(BroadcastService.EXTRA_RECV_STREAM, chkServerMic.isChecked());

        // From Android 8 a started service that must keep running in the background has to be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent);
        else startService(serviceIntent);

        setUiState(true);
        tvBroadcastStatus.setText("放送状態: 開始中...");
        tvBroadcastStatus.setTextColor(Color.BLUE);
    }

    /**
     * Stops along two paths, a GET /stop to the server that is sent without waiting and an
     * ACTION_STOP intent to the service. It then shows the idle state at once without waiting for
     * either.
     */
    private void onStopClicked() {
        sendStopToServer();
        Intent stopIntent = new Intent(this, BroadcastService.class);
        stopIntent.setAction(BroadcastService.ACTION_STOP);
        startService(stopIntent);
        setUiState(false);
        tvBroadcastStatus.setText("放送状態: 停止中");
        tvBroadcastStatus.setTextColor(MaterialColors.getColor(tvBroadcastStatus, android.R.attr.textColorPrimary));
    }

    /**
     * Returns silently when IP or port is empty. The 500 ms timeouts keep an unreachable server
     * from holding a pool thread for long, and any failure is swallowed.
     */
    private void sendStopToServer() {
        String ip = getIp(), port = getPort();
        if (ip.isEmpty() || port.isEmpty()) return;
        executor.execute(() -> {
            try {
                URL url = new URL("http://" + ip + ":" + port + "/stop");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(500); conn.setReadTimeout(500);
                // The request goes out only when the response is asked for; connect() alone sends nothing.
                conn.setRequestMethod("GET"); conn.connect(); conn.getResponseCode(); conn.disconnect();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Sets the flag and swaps the button styles, so the available action looks filled and the
     * other looks outlined.
     */
    private void setUiState(boolean broadcasting) {
        isBroadcasting = broadcasting;

        btnStart.setEnabled(!broadcasting);
        btnStop.setEnabled(broadcasting);

        // Dynamic Color Calculation
        int primary = MaterialColors.getColor(btnStart, com.google.android.material.R.attr.colorPrimary);
        int onPrimary = MaterialColors.getColor(btnStart, com.google.android.material.R.attr.colorOnPrimary);
        int onSurface = MaterialColors.getColor(btnStart, com.google.android.material.R.attr.colorOnSurface);
        
        // Explicit alpha values for disabled states (Material Standard)
        // 12% for background (approx 1F), 38% for text (approx 61)
        int disabledBg = (onSurface & 0x00FFFFFF) | (0x1F << 24);
        // Masking with 0x00FFFFFF drops the original alpha before the new one is OR-ed in; for
        // example, onSurface 0xFF1C1B1F becomes 0x611C1B1F here and 0x1F1C1B1F for the background.
        int disabledText = (onSurface & 0x00FFFFFF) | (0x61 << 24);

        // State Lists for Tint and Colors
        ColorStateList containedBgTint = new ColorStateList(
                new int[][]{ new int[]{-android.R.attr.state_enabled}, new int[]{} },
                new int[]{ disabledBg, primary }
        );
        // Each list puts the disabled state first and the empty set last as a catch-all; order
        // matters because the first matching state set wins.
        ColorStateList containedTextColor = new ColorStateList(
                new int[][]{ new int[]{-android.R.attr.state_enabled}, new int[]{} },
                new int[]{ disabledText, onPrimary }
        );
        ColorStateList outlinedTextColor = new ColorStateList(
                new int[][]{ new int[]{-android.R.attr.state_enabled}, new int[]{} },
                new int[]{ disabledText, primary }
        );
        ColorStateList outlinedStrokeTint = new ColorStateList(
                new int[][]{ new int[]{-android.R.attr.state_enabled}, new int[]{} },
                new int[]{ disabledBg, primary }
        );

        if (broadcasting) {
            // Start: Outlined
            btnStart.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            // The outlined look is a transparent fill plus a 1 dp stroke, and the stroke width is
            // reset to 0 when a button turns filled so no outline remains.
            btnStart.setStrokeColor(outlinedStrokeTint);
            btnStart.setStrokeWidth((int) (1 * getResources().getDisplayMetrics().density));
            btnStart.setTextColor(outlinedTextColor);

            // Stop: Contained-like (MD3)
            btnStop.setBackgroundTintList(containedBgTint);
            btnStop.setStrokeWidth(0);
            btnStop.setTextColor(containedTextColor);
        } else {
            // Start: Contained
            btnStart.setBackgroundTintList(containedBgTint);
            btnStart.setStrokeWidth(0);
            btnStart.setTextColor(containedTextColor);

            // Stop: Outlined
            btnStop.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
            btnStop.setStrokeColor(outlinedStrokeTint);
            btnStop.setStrokeWidth((int) (1 * getResources().getDisplayMetrics().density));
            btnStop.setTextColor(outlinedTextColor);
        }
    }

    /**
     * Posts to the main thread because it is called from binder and receiver callbacks, and null
     * text keeps the previous text. While broadcasting, a nonzero color is forced opaque, so
     * 0x00FF0000 becomes 0xFFFF0000; otherwise the theme's primary text color is used. It then
     * reruns setUiState so the buttons follow the reported state.
     */
    private void updateBroadcastStatus(String text, int color, boolean broadcasting) {
        mainHandler.post(() -> {
            if (text != null) tvBroadcastStatus.setText(text);
            if (broadcasting && color != 0) {
                // Ensure the color is opaque by setting alpha to 0xFF
                tvBroadcastStatus.setTextColor(0xFF000000 | color);
            } else {
                tvBroadcastStatus.setTextColor(MaterialColors.getColor(tvBroadcastStatus, android.R.attr.textColorPrimary));
            }
            setUiState(broadcasting);
        });
    }

    /**
     * Shows a modal dialog whose single OK button only dismisses it.
     */
    private void showError(String msg) {
        new AlertDialog.Builder(this).setTitle("エラー").setMessage(msg).setPositiveButton("OK", null).show();
    }

    /**
     * From Android 13 the receiver's export flag can be given, and RECEIVER_NOT_EXPORTED keeps
     * other apps from delivering to it.
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter(BroadcastService.ACTION_STATUS_UPDATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(statusReceiver, filter);
    }

    /**
     * apply writes in the background, and the values are next read only by restorePreferences.
     */
    private void savePreferences() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(PREF_IP, getIp()).putString(PREF_PORT, getPort()).apply();
    }

    private void restorePreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        editIp.setText(prefs.getString(PREF_IP, ""));
        // On first launch the IP is empty and the port is 41001.
        editPort.setText(prefs.getString(PREF_PORT, "41001"));
    }

    /**
     * Both getters trim whitespace and turn a null Editable into an empty string, so callers only
     * need to test isEmpty.
     */
    private String getIp() { return editIp.getText() != null ? editIp.getText().toString().trim() : ""; }
    private String getPort() { return editPort.getText() != null ? editPort.getText().toString().trim() : ""; }

    /**
     * Falls back in steps: the provider's DISPLAY_NAME for content URIs, then the last path
     * segment, then the whole URI string, so it never returns null. A failed query is only logged.
     */
    private String getFileDisplayName(Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            } catch (Exception e) { Log.w(TAG, "display name query failed", e); }
        }
        if (name == null) name = uri.getLastPathSegment();
        return name != null ? name : uri.toString();
    }
}
