/*
 * Stand-in for FFmpegKit's FFmpegKitConfig (see FFmpegKit.java): named pipes made with the
 * machine's mkfifo, and content URIs copied out through the app's ContentResolver.
 */
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FFmpegKitConfig {

    private static final AtomicInteger NEXT_PIPE = new AtomicInteger(1);
    private static final Set<String> PIPES = ConcurrentHashMap.newKeySet();

    private FFmpegKitConfig() {}

    /** Makes a new named pipe in the app's cache folder and returns its path, or null. */
    public static String registerNewFFmpegPipe(Context context) {
        File dir = new File(context.getCacheDir(), "pipes");
        dir.mkdirs();
        File pipe = new File(dir, "fk_pipe_" + NEXT_PIPE.getAndIncrement());
        pipe.delete();
        try {
            // join() is not interrupted: a pipe is made even on a thread that a stop has interrupted.
            if (new ProcessBuilder("mkfifo", pipe.getPath()).inheritIO().start().onExit().join().exitValue() != 0) return null;
        } catch (IOException e) {
            return null;
        }
        PIPES.add(pipe.getPath());
        return pipe.getPath();
    }

    public static void closeFFmpegPipe(String pipePath) {
        wakePipe(pipePath);
        PIPES.remove(pipePath);
        new File(pipePath).delete();
    }

    /** Opening a pipe read-write never blocks, and lets an end still waiting to open go on. */
    static void wakePipe(String path) {
        if (!PIPES.contains(path)) return;
        try {
            new RandomAccessFile(path, "rw").close();
        } catch (IOException ignored) {
        }
    }

    /** Returns a file that ffmpeg can read, holding the bytes of the content URI. */
    public static String getSafParameter(Context context, Uri uri, String openMode) {
        File copy = new File(context.getCacheDir(), "saf_" + NEXT_PIPE.getAndIncrement());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            in.transferTo(out);
        } catch (IOException e) {
            return null;
        }
        return copy.getPath();
    }
}
