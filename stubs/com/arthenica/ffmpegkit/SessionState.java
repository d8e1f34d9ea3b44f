/* Stand-in for FFmpegKit's session states (see FFmpegKit.java). */
package com.arthenica.ffmpegkit;

public enum SessionState {
    CREATED, RUNNING, FAILED, COMPLETED
}
