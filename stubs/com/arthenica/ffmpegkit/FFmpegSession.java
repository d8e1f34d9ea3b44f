/*
 * Stand-in for FFmpegKit's FFmpegSession (see FFmpegKit.java): one run of the machine's ffmpeg,
 * its output kept as the session's log.
 */
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFmpegSession {

    private final long sessionId;
    private final List<String> arguments;
    private final FFmpegSessionCompleteCallback callback;
    private final StringBuffer logs = new StringBuffer();
    private volatile Process process;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;

    FFmpegSession(long sessionId, List<String> arguments, FFmpegSessionCompleteCallback callback) {
        this.sessionId = sessionId;
        this.arguments = arguments;
        this.callback = callback;
    }

    void start() {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(arguments);
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(new File("/dev/null")).start();
        } catch (IOException e) {
            logs.append(e.getMessage());
            // When ffmpeg cannot be started, this stub ends the session at once and runs the
            // callback on the caller's own thread, before executeAsync has returned. Real
            // FFmpegKit instead runs an async session's callback on its background executor.
            finish(SessionState.FAILED, null);
            return;
        }
        state = SessionState.RUNNING;
        Thread waiter = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream output = process.getInputStream()) {
                int read;
                while ((read = output.read(buffer)) != -1) {
                    logs.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
                }
                finish(SessionState.COMPLETED, new ReturnCode(process.waitFor()));
            } catch (IOException | InterruptedException e) {
                logs.append(e.getMessage());
                finish(SessionState.FAILED, null);
            }
        }, "ffmpeg-session-" + sessionId);
        waiter.setDaemon(true);
        waiter.start();
    }

    private void finish(SessionState endState, ReturnCode code) {
        returnCode = code;
        state = endState;
        FFmpegKit.RUNNING.remove(sessionId);
        // A pipe that ffmpeg never opened would leave its other end waiting for ever.
        for (String argument : arguments) FFmpegKitConfig.wakePipe(argument);
        if (callback != null) callback.apply(this);
    }

    void cancel() {
        Process p = process;
        if (p != null) p.destroy();
    }

    public long getSessionId() {
        return sessionId;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getLogsAsString() {
        return logs.toString();
    }

    public SessionState getState() {
        return state;
    }
}
