/*
 * Stand-in for the broadcast server, which can't be had here. It speaks what the app asks of it:
 *   GET /status  one line, FREE, or BUSY:<address> while a broadcast runs
 *   POST /       the broadcast (ffmpeg's chunked MP3 in MPEG-TS), kept in a file named at the
 *                start instead of played on loudspeakers; a second broadcaster gets 503
 *   GET /stop    ends the running broadcast
 *   GET /stream  the server's own audio: a test tone that ffmpeg makes into MP3 in MPEG-TS
 *                instead of a microphone
 * Run: java broadcastserver.BroadcastServer PORT [FILE]
 */
package broadcastserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class BroadcastServer {

    private final ServerSocket serverSocket;
    private final File received;
    private volatile Socket broadcaster;
    private volatile String broadcasterAddress;

    public BroadcastServer(InetAddress address, int port, File received) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, address);
        this.received = received;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public File getReceivedFile() {
        return received;
    }

    public boolean isBusy() {
        return broadcaster != null;
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread handler = new Thread(() -> handle(socket), "broadcast-server-connection");
                    handler.setDaemon(true);
                    handler.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "broadcast-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
        endBroadcast();
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            String headers = "";
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                headers += line.toLowerCase(Locale.ROOT) + "\n";
            }
            String method = request[0];
            String path = request.length > 1 ? request[1] : "/";
            if (method.equals("GET") && path.equals("/status")) {
                String address = broadcasterAddress;
                reply(out, "200 OK", address != null ? "BUSY:" + address : "FREE");
            } else if (method.equals("GET") && path.equals("/stop")) {
                endBroadcast();
                reply(out, "200 OK", "STOPPED");
            } else if (method.equals("GET") && path.equals("/stream")) {
                stream(out);
            } else if (method.equals("POST") && path.equals("/")) {
                receive(s, in, out, headers);
            } else {
                reply(out, "404 Not Found", "NOT FOUND");
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private void receive(Socket socket, InputStream in, OutputStream out, String headers) throws IOException {
        synchronized (this) {
            if (broadcaster != null) {
                reply(out, "503 Service Unavailable", "BUSY");
                return;
            }
            broadcaster = socket;
            broadcasterAddress = socket.getInetAddress().getHostAddress();
        }
        System.out.println("broadcast from " + broadcasterAddress + " into " + received);
        try (OutputStream file = new BufferedOutputStream(new FileOutputStream(received, true))) {
            if (headers.contains("expect: 100-continue")) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            if (headers.contains("transfer-encoding: chunked")) {
                for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                    file.write(in.readNBytes(size));
                    file.flush();
                    readLine(in);
                }
            } else {
                in.transferTo(file);
            }
            reply(out, "200 OK", "OK");
        } finally {
            synchronized (this) {
                if (broadcaster == socket) {
                    broadcaster = null;
                    broadcasterAddress = null;
                }
            }
            System.out.println("broadcast ended");
        }
    }

    private void endBroadcast() throws IOException {
        Socket current = broadcaster;
        if (current != null) current.close();
    }

    private void stream(OutputStream out) throws IOException {
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-re",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
                "-acodec", "libmp3lame", "-ab", "128k", "-ac", "1", "-f", "mpegts", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            ffmpeg.getInputStream().transferTo(out);
        } finally {
            ffmpeg.destroy();
        }
    }

    private static void reply(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args[0]);
        File file = new File(args.length > 1 ? args[1] : "received.ts");
        BroadcastServer server = new BroadcastServer(InetAddress.getByName("0.0.0.0"), port, file);
        System.out.println("broadcast server on port " + server.getPort() + ", receiving into " + file.getAbsolutePath());
        server.start();
        new CountDownLatch(1).await(); // serves until the process is ended
    }
}
