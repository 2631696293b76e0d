/*
 * Stand-in for the set-top box (a device, not rebuilt here); see README.md, "Stand-ins".
 * Serves what the app asks a box for, from a data folder, on loopback:
 *   HTTP :9981  GET /check_access, /check_main, /vod/load_list?list_url=CODE, and any file of
 *               the folder by its path (thumbnails, detail JSON, captions, media)
 *   UDP  :9777  event-server button packets, printed as "key NAME" ("bad packet" otherwise)
 * Run: java stubs/device/DeviceServer.java DATA_DIR [BIND_ADDRESS]   (default 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class DeviceServer {
    private static Path dataDir;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java DeviceServer.java DATA_DIR [BIND_ADDRESS]");
            System.exit(2);
        }
        dataDir = Paths.get(args[0]).toAbsolutePath().normalize();
        InetAddress bind = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");

        HttpServer http = HttpServer.create(new InetSocketAddress(bind, 9981), 0);
        http.createContext("/", DeviceServer::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(bind, 9777));
        Thread keys = new Thread(() -> receiveKeys(udp), "keys");
        keys.setDaemon(true);
        keys.start();
        System.out.println("box stand-in on " + bind.getHostAddress() + " serving " + dataDir);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Path file = null;
        if (exchange.getRequestMethod().equals("GET")) {
            if (path.equals("/check_access") || path.equals("/check_main")) {
                file = dataDir.resolve(path.substring(1) + ".json");
            } else if (path.equals("/vod/load_list")) {
                String code = parameter(query, "list_url");
                if (code != null && !code.contains("/") && !code.contains("..")) {
                    file = dataDir.resolve("list").resolve(code + ".json");
                }
            } else {
                Path candidate = dataDir.resolve(path.substring(1)).normalize();
                if (candidate.startsWith(dataDir)) file = candidate;
            }
        }
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String parameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void receiveKeys(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String key = keyName(packet.getData(), packet.getLength());
            System.out.println(key == null ? "bad packet" : "key " + key);
        }
    }

    /**
     * A button packet: "XBMC", version "20", type 3, sequence 1 of 1, payload size, token and ten
     * reserved bytes (32 in all), then button code, flags and amount (2 bytes each), the device
     * map "KB\0" and the NUL-terminated key name.
     */
    static String keyName(byte[] data, int length) {
        if (length < 43 || !new String(data, 0, 6, StandardCharsets.US_ASCII).equals("XBMC20")) return null;
        int type = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
        int size = ((data[16] & 0xff) << 8) | (data[17] & 0xff);
        if (type != 3 || size != length - 32) return null;
        if (data[38] != 'K' || data[39] != 'B' || data[40] != 0 || data[length - 1] != 0) return null;
        return new String(data, 41, length - 42, StandardCharsets.US_ASCII);
    }
}
