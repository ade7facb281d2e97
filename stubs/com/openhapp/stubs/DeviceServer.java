/*
 * Stand-in for a camera or lock on the LAN: it answers the app's UDP discovery (port 5001), the
 * set-up CGIs (Wi-Fi survey and join, jvsweb and A8704 forms), the talk uploads, the pan/tilt
 * command and an RTSP port, all on 127.0.0.1 only. It answers from its own state (MAC, key, the
 * networks it sees) and records what it was sent, so a run can read it back.
 */
package com.openhapp.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceServer {
    public static final int DISCOVERY_PORT = 5001;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<String> CGIS = Arrays.asList("/cgi-bin/jvsweb.cgi", "/cgi-bin/wifi_scan.cgi",
            "/cgi-bin/get_wifi_scan_result.cgi", "/cgi-bin/set_wifi.cgi", "/cgi-bin/ptz.cgi", "/cgi-bin/talkback.cgi",
            "/cgi-bin/transfer_8127", "/cgi-bin/instream.cgi");

    private volatile String mac;
    private volatile String key;
    // The networks the device "sees": {ssid, quality, keystat, iestat, enctype, authmode}
    private final Object[][] networks;
    private final DatagramSocket udp;
    private final ServerSocket http;
    private final ServerSocket rtsp;
    private final ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
        Thread t = new Thread(r, "device-conn");
        t.setDaemon(true);
        return t;
    });
    private final Set<Closeable> open = Collections.newSetFromMap(new ConcurrentHashMap<Closeable, Boolean>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger rtspConnections = new AtomicInteger();
    private final AtomicInteger rtspOpen = new AtomicInteger();
    private volatile String lastJoin;
    private volatile boolean running = true;

    private DeviceServer(String mac, String key, String homeSsid) throws IOException {
        this.mac = mac;
        this.key = key;
        this.networks = new Object[][] {
                {homeSsid, 86, 1, "WPA2-PSK", 4, 3},
                {"Neighbour-2G", 41, 1, "WPA-PSK", 3, 2},
                {"Guest", 23, 0, "NONE", 0, 0}};
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(lo, DISCOVERY_PORT));
        http = new ServerSocket(0, 50, lo);
        rtsp = new ServerSocket(0, 50, lo);
        open.add(udp);
        open.add(http);
        open.add(rtsp);
        daemon("device-udp", this::discoveryLoop);
        daemon("device-http", () -> acceptLoop(http, false));
        daemon("device-rtsp", () -> acceptLoop(rtsp, true));
    }

    public static DeviceServer start(String mac, String key, String homeSsid) {
        try {
            return new DeviceServer(mac, key, homeSsid);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getHttpPort() { return http.getLocalPort(); }

    public int getRtspPort() { return rtsp.getLocalPort(); }

    public String getHttpUrl() { return "http://127.0.0.1:" + getHttpPort(); }

    /** Each request as "METHOD path?query" (URL-decoded), then " auth=user:pass" and " body=N bytes" when present. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** All body bytes POSTed to the path so far (query left off), e.g. "/cgi-bin/talkback.cgi"; empty if none. */
    public byte[] uploaded(String path) {
        ByteArrayOutputStream b = uploads.get(path);
        return b == null ? new byte[0] : b.toByteArray();
    }

    /** "ssid/password" of the last network the app told the device to join, or null. */
    public String lastJoin() { return lastJoin; }

    public int rtspConnections() { return rtspConnections.get(); }

    /** The stream connections still open. */
    public int rtspOpen() { return rtspOpen.get(); }

    /** Makes this stand-in another unit (e.g. the next device a test sets up): its MAC and key, no network joined. */
    public void setUnit(String mac, String key) {
        this.mac = mac;
        this.key = key;
        lastJoin = null;
    }

    /** Ends every open stream, as a camera that drops off the network does. */
    public void dropStreams() {
        for (Closeable c : open) {
            if (c instanceof Socket && ((Socket) c).getLocalPort() == getRtspPort()) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void stop() {
        running = false;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        DeviceServer d = start(args[0], args[1], args[2]);
        System.out.println("DeviceServer mac=" + args[0] + " udp=" + DISCOVERY_PORT + " http=" + d.getHttpPort()
                + " rtsp=" + d.getRtspPort() + " url=" + d.getHttpUrl());
        new CountDownLatch(1).await();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void discoveryLoop() {
        byte[] buf = new byte[1000];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim().equals("msc-discovery-request")) {
                    // The app upper-cases both sides before it compares
                    byte[] reply = MAPPER.writeValueAsBytes(Collections.singletonMap("mac", mac.toUpperCase()));
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void acceptLoop(ServerSocket server, boolean isRtsp) {
        while (running) {
            try {
                final Socket s = server.accept();
                // A stream stays open while it plays; a CGI request that stalls is dropped
                s.setSoTimeout(isRtsp ? 0 : 60000);
                open.add(s);
                if (isRtsp) {
                    rtspConnections.incrementAndGet();
                    rtspOpen.incrementAndGet();
                }
                pool.execute(() -> {
                    try {
                        if (isRtsp) serveRtsp(s); else serveHttp(s);
                    } catch (IOException ignored) {
                    } finally {
                        if (isRtsp) rtspOpen.decrementAndGet();
                        open.remove(s);
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (Exception e) {
                if (!running) return;
            }
        }
    }

    private void serveHttp(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        String line = readLine(in);
        if (line == null || line.isEmpty()) return;
        String[] parts = line.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> query = new HashMap<>();
        if (q >= 0) {
            for (String kv : target.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                query.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
            }
        }
        Map<String, String> headers = new HashMap<>();
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
        }
        String entry = method + " " + decode(target);
        String auth = headers.get("authorization");
        String password = query.containsKey("pwd") ? query.get("pwd") : query.get("password");
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                String user = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                entry += " auth=" + user;
                password = user.substring(user.indexOf(':') + 1);
            } catch (IllegalArgumentException e) {
                entry += " auth=" + auth;
            }
        }
        int index;
        synchronized (requests) {
            requests.add(entry);
            index = requests.size() - 1;
        }
        // A POST body is read up to its Content-Length, or to the end of the stream without one
        String length = headers.get("content-length");
        long want = length != null ? Long.parseLong(length) : "POST".equals(method) ? Long.MAX_VALUE : 0;
        if (want > 0) {
            ByteArrayOutputStream body = uploads.computeIfAbsent(path, k -> new ByteArrayOutputStream());
            byte[] buf = new byte[4096];
            long got = 0;
            try {
                while (got < want) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, want - got));
                    if (n < 0) break;
                    body.write(buf, 0, n);
                    got += n;
                    requests.set(index, entry + " body=" + got + " bytes");
                }
            } catch (IOException e) {
                // the senders close with a reset when they are done
            }
        }
        String[] reply = answer(path, query, password);
        byte[] data = reply[2].getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }

    /** Returns {status, content type, body}; every CGI wants the device key as its password. */
    private String[] answer(String path, Map<String, String> query, String password) throws IOException {
        String text = "text/plain";
        if (!CGIS.contains(path)) return new String[] {"404 Not Found", text, "not found"};
        if (!key.equals(password)) return new String[] {"401 Unauthorized", text, "unauthorized"};
        switch (path) {
            case "/cgi-bin/jvsweb.cgi":
                if (!"webwifi".equals(query.get("cmd"))) break;
                if ("list".equals(query.get("action"))) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Object[] n : networks) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("name", n[0]);
                        m.put("passwd", "");
                        m.put("quality", n[1]);
                        m.put("keystat", n[2]);
                        m.put("iestat", n[3]);
                        list.add(m);
                    }
                    return new String[] {"200 OK", "application/json", MAPPER.writeValueAsString(list)};
                }
                if ("connect".equals(query.get("action")) && query.get("param") != null) {
                    JsonNode p;
                    try {
                        p = MAPPER.readTree(query.get("param"));
                    } catch (IOException e) {
                        return new String[] {"400 Bad Request", text, "bad param"};
                    }
                    String ssid = p.path("name").asText();
                    String passwd = p.path("passwd").asText();
                    lastJoin = ssid + "/" + passwd;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("ssid", ssid);
                    m.put("password", passwd);
                    m.put("status", find(ssid) != null ? "ok" : "fail");
                    return new String[] {"200 OK", "application/json", MAPPER.writeValueAsString(m)};
                }
                break;
            case "/cgi-bin/wifi_scan.cgi":
                return new String[] {"200 OK", text, "var result=\"ok\";\n"};
            case "/cgi-bin/get_wifi_scan_result.cgi":
                return new String[] {"200 OK", text, scanResult()};
            case "/cgi-bin/set_wifi.cgi":
                try {
                    // Name and password come Base64-encoded
                    lastJoin = unbase64(query.get("wifi_ssid")) + "/" + unbase64(query.get("wifi_pwd"));
                } catch (IllegalArgumentException e) {
                    return new String[] {"400 Bad Request", text, "var result=\"error\";\n"};
                }
                return new String[] {"200 OK", text, "var result=\"ok\";\n"};
            case "/cgi-bin/ptz.cgi":
            case "/cgi-bin/talkback.cgi":
            case "/cgi-bin/transfer_8127":
            case "/cgi-bin/instream.cgi":
                return new String[] {"200 OK", text, "ok"};
        }
        return new String[] {"400 Bad Request", text, "unknown command"};
    }

    /** The A8704 scan result: 7 leading "var" lines, then 4 lines a network, indexed from 0. */
    private String scanResult() {
        String joined = lastJoin == null ? "" : lastJoin.substring(0, lastJoin.lastIndexOf('/'));
        StringBuilder sb = new StringBuilder();
        sb.append("var ret_wscan_result=0;\n");
        sb.append("var ret_wscan_ap_num=").append(networks.length).append(";\n");
        sb.append("var ret_wifi_enable=").append(lastJoin == null ? 0 : 1).append(";\n");
        sb.append("var ret_wifi_ssid=\"").append(joined).append("\";\n");
        sb.append("var ret_wifi_net_type=0;\n");
        sb.append("var ret_wifi_channel=1;\n");
        sb.append("var ret_wifi_status=").append(find(joined) != null ? 1 : 0).append(";\n");
        for (int i = 0; i < networks.length; i++) {
            Object[] n = networks[i];
            sb.append("var ret_wscan_ssid[").append(i).append("]=\"").append(n[0]).append("\";\n");
            sb.append("var ret_wscan_nettype[").append(i).append("]=0;\n");
            sb.append("var ret_wscan_enctype[").append(i).append("]=").append(n[4]).append(";\n");
            sb.append("var ret_wscan_authmode[").append(i).append("]=").append(n[5]).append(";\n");
        }
        return sb.toString();
    }

    private Object[] find(String ssid) {
        for (Object[] n : networks) {
            if (n[0].equals(ssid)) return n;
        }
        return null;
    }

    private void serveRtsp(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String request = null;
        String cseq = "0";
        for (String line; (line = readLine(in)) != null; ) {
            if (request == null) {
                if (!line.isEmpty()) request = line;
            } else if (line.toLowerCase().startsWith("cseq:")) {
                cseq = line.substring(5).trim();
            } else if (line.isEmpty()) {
                String[] parts = request.split(" ");
                requests.add(parts[0] + " " + (parts.length > 1 ? parts[1] : ""));
                // Every method, known or not, gets 200 OK. SETUP and PLAY get only a Session
                // header, with no Transport line, and no RTP packet is ever sent. A real RTSP
                // camera settles the transport in its SETUP reply and streams media after PLAY.
                String reply = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
                if (parts[0].equals("OPTIONS")) {
                    reply += "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n";
                } else if (parts[0].equals("DESCRIBE")) {
                    String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=camera\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
                    reply += "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
                } else {
                    reply += "Session: " + Integer.toHexString(mac.hashCode()) + "\r\n\r\n";
                }
                out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                request = null;
                cseq = "0";
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return c < 0 && b.size() == 0 ? null : new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String unbase64(String s) {
        return s == null ? "" : new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
