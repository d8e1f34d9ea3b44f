/*
 * Stand-in for FFmpegKit, which no registry here serves: it hands each command on to the
 * machine's own ffmpeg program (Debian's package ffmpeg). Only what BroadcastService calls.
 */
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpegKit {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    static final Map<Long, FFmpegSession> RUNNING = new ConcurrentHashMap<>();

    private FFmpegKit() {}

    /** Starts ffmpeg with the command's arguments and returns at once; the callback runs when it ends. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(NEXT_ID.getAndIncrement(), parseArguments(command), callback);
        RUNNING.put(session.getSessionId(), session);
        session.start();
        return session;
    }

    /** Ends every running session. */
    public static void cancel() {
        for (FFmpegSession session : RUNNING.values()) session.cancel();
    }

    public static void cancel(long sessionId) {
        FFmpegSession session = RUNNING.get(sessionId);
        if (session != null) session.cancel();
    }

    /**
     * Spaces separate arguments; a part in single or double quotes stays one argument, its quotes
     * dropped, while the other kind of quote inside it is kept.
     */
    static List<String> parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) args.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) args.add(current.toString());
        return args;
    }
}
