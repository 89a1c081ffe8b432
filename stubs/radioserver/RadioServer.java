/*
 * Stand-in for the stations' remote radio servers (SHOUTcast-style stream servers), which can't be
 * had here. For every station NN in 43..71 it serves, on localhost:
 *   /radio1770NN/          a live stream: endless generated PCM tone as WAV, counting its listeners
 *   /radio1770NN/7.html    the SHOUTcast status line, from that stream's real connections
 *   /radio1770NN.pls       a PLS playlist naming the live stream
 *   /radio1770NN/show.wav  a recorded show: a few seconds of generated tone as a whole WAV file
 * Run: java stubs/radioserver/RadioServer.java [port]   (port 8000 by default)
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RadioServer {
    static final int FIRST = 43, LAST = 71, MAX_LISTENERS = 100, RATE = 8000, SHOW_SECONDS = 3;
    static final int BITRATE = RATE * 16 / 1000;
    static final Pattern PATH = Pattern.compile("/radio1770(\\d\\d)(\\.pls|/|/7\\.html|/show\\.wav)");

    /** One station's stream and its listener counts. */
    static final class Station {
        final int number;
        int current, peak;
        final Set<String> unique = new HashSet<>();

        Station(int number) {
            this.number = number;
        }

        synchronized void connect(String address) {
            current++;
            peak = Math.max(peak, current);
            unique.add(address);
        }

        synchronized void disconnect() {
            current--;
        }

        synchronized String status(long startMillis) {
            long part = (System.currentTimeMillis() - startMillis) / 60000 + 1;
            // The field order follows the SHOUTcast 7.html line, but the status here is always 1,
            // where a real server reports 0 while no source is feeding the stream.
            return current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + "," + BITRATE
                    + ",Radio 1770" + number + " - Tone " + frequency() + " Hz, part " + part;
        }

        int frequency() {
            return 300 + 10 * number;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Station[] stations = new Station[LAST - FIRST + 1];
    private final long startMillis = System.currentTimeMillis();

    private RadioServer(int port) throws IOException {
        for (int i = 0; i < stations.length; i++) stations[i] = new Station(FIRST + i);
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static RadioServer start(int port) throws IOException {
        RadioServer server = new RadioServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
            int nn = m.matches() ? Integer.parseInt(m.group(1)) : 0;
            if (nn < FIRST || nn > LAST) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Station station = stations[nn - FIRST];
            String name = "radio1770" + m.group(1);
            switch (m.group(2)) {
                case "/7.html":
                    send(exchange, "text/html", ("<html><body>" + station.status(startMillis)
                            + "</body></html>").getBytes(StandardCharsets.UTF_8));
                    break;
                case ".pls":
                    send(exchange, "audio/x-scpls", ("[playlist]\nFile1=http://localhost:" + http.getAddress().getPort()
                            + "/" + name + "/\nTitle1=Radio 1770" + nn + " live\nLength1=-1\nNumberOfEntries=1\nVersion=2\n")
                            .getBytes(StandardCharsets.UTF_8));
                    break;
                case "/show.wav":
                    byte[] show = new byte[44 + RATE * 2 * SHOW_SECONDS];
                    wavHeader(show, show.length - 44);
                    tone(show, 44, 0, station.frequency() / 2);
                    send(exchange, "audio/wav", show);
                    break;
                default:
                    stream(exchange, station);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Writes a quarter second of tone at a time, in real time, until the listener goes. */
    private static void stream(HttpExchange exchange, Station station) throws IOException {
        // A real SHOUTcast stream carries compressed audio such as MP3 along with more icy-
        // headers; this one sends generated PCM in a WAV wrapper and only the icy-br header.
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        exchange.sendResponseHeaders(200, 0);
        station.connect(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            OutputStream out = exchange.getResponseBody();
            byte[] header = new byte[44];
            wavHeader(header, 0xFFFFFFFF);
            out.write(header);
            byte[] chunk = new byte[RATE / 2];
            for (long sample = 0; ; sample += chunk.length / 2) {
                tone(chunk, 0, sample, station.frequency());
                out.write(chunk);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener disconnected or the server stops
        } finally {
            station.disconnect();
        }
    }

    /** A 44-byte WAV header for 16-bit mono PCM at RATE with the given data size. */
    private static void wavHeader(byte[] b, int dataSize) {
        System.arraycopy("RIFF----WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 16);
        putInt(b, 4, dataSize == 0xFFFFFFFF ? dataSize : dataSize + 36);
        putInt(b, 16, 16);
        b[20] = 1; // PCM
        b[22] = 1; // mono
        putInt(b, 24, RATE);
        putInt(b, 28, RATE * 2);
        b[32] = 2;
        b[34] = 16;
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, b, 36, 4);
        putInt(b, 40, dataSize);
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (value >>> (8 * i));
    }

    /** Fills b from offset with 16-bit samples of a sine tone, starting at sample number first. */
    private static void tone(byte[] b, int offset, long first, int frequency) {
        for (int i = offset; i + 1 < b.length; i += 2) {
            long n = first + (i - offset) / 2;
            short s = (short) (8000 * Math.sin(2 * Math.PI * frequency * n / RATE));
            b[i] = (byte) s;
            b[i + 1] = (byte) (s >> 8);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        start(port);
        System.out.println("Radio server on http://localhost:" + port + "/ (stations 177043..177071)");
    }
}
