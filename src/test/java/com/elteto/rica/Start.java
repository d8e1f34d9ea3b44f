/*
 * Runs the app once from the command line instead of a test suite. main hands this class to JUnit
 * so that Robolectric's runner sets up Android, and it exits with 0 on success or 1 after printing
 * each failure's trace. The one test starts a BroadcastServer on a free loopback port with a
 * temporary received file, launches the app pointed at it and prints the main screen as text.
 */
package com.elteto.rica;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import broadcastserver.BroadcastServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;

/**
 * Starts the app as a phone would, under Robolectric, against the broadcast server's stand-in on a
 * free port of this machine, and prints the main screen once the first status poll has answered.
 * The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        File received = File.createTempFile("received", ".ts");
        BroadcastServer server = new BroadcastServer(InetAddress.getLoopbackAddress(), 0, received);
        server.start();
        try {
            Host host = new Host().grantPermissions().pointAt(server);
            MainActivity activity = host.launch();
            TextView serverStatus = activity.findViewById(R.id.tvServerStatus);
            // The result is ignored, so if the status still ends with the checking text after 20
            // seconds the screen is printed anyway.
            Host.waitFor(() -> !serverStatus.getText().toString().endsWith("確認中..."));
            System.out.println("== " + activity.getTitle() + " ==");
            print(activity.findViewById(R.id.content_container));
        } finally {
            server.stop();
            received.delete();
        }
    }

    /**
     * Walks the visible views depth first, one line per widget; a view that is not visible skips
     * its whole subtree. The order of checks matters: a Spinner is a ViewGroup and is tested
     * first, check boxes and radio buttons are Buttons and are caught as CompoundButton before,
     * and EditText comes before plain TextView.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            System.out.println("<" + ((Spinner) view).getSelectedItem() + ">");
        } else if (view instanceof SeekBar) {
            System.out.println("|" + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + "|");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println((button.isChecked() ? "(x) " : "( ) ") + button.getText());
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(edit.getHint() + ": " + edit.getText());
        } else if (view instanceof android.widget.Button) {
            System.out.println("[" + ((TextView) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
    }
}
