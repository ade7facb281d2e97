/*
 * GatewayFactory creates a gateway and keeps it for reuse; start() and stop() drive it, and
 * callers follow its progress through the local broadcasts, not through return values. start()
 * does the local set-up on the caller's thread and the remote set-up on a new thread, so state is
 * volatile and setState may broadcast from either thread. The relay and the proxy are the
 * resources the gateway owns, and closeRelays releases them. getHttpAddress and getErrorReason
 * answer only in READY and FAILED and throw GatewayException in any other state.
 */
package com.telsarel.mscsecure.gateway;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.SslProxy;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.model.CGIRemoteGatewayResponse;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit.RetrofitError;

/**
 * The connection to one camera for live view. LOCAL when the camera answered on its local IP: the
 * RTSP URL and the HTTP address are built from its Camera row. REMOTE otherwise: the service's
 * /connectionstring gives both, and an https address is reached through an SslProxy on a local
 * port. The player reaches the stream through a relay of the gateway's own on a loopback port, so
 * that stop() and stopAudioStream() end it. Every state change is sent as the local broadcast
 * "gatewayStateChange" with the extra "state" holding State.name().
 */
public class Gateway {

    /**
     * A new gateway starts in STOPPED; start() from any state except READY moves to PREPARING.
     */
    public enum State { READY, FAILED, PREPARING, STOPPING, STOPPED }

    public enum Type { LOCAL, REMOTE }

    public volatile State state = State.STOPPED;
    public Type type;
    /**
     * The service's code when the reason is "codedError", otherwise null.
     */
    public Integer errorCode;
    /**
     * Once READY, this is the URL the player opens; it always points at the loopback relay, never
     * at the camera itself.
     */
    public String streamUrl;

    private Context context;
    private Camera camera;
    private Account account;
    private String httpAddress;
    private String errorReason;
    private SslProxy proxy;
    private StreamRelay relay;

    public Gateway(Context context, Camera camera, Account account, Boolean reachable) {
        // The application context is kept, which outlives the activity that made the gateway;
        // GatewayFactory holds gateways in static fields.
        this.context = context.getApplicationContext();
        this.camera = camera;
        this.account = account;
        // reachable is unboxed here, so a null Boolean throws NullPointerException.
        this.type = reachable ? Type.LOCAL : Type.REMOTE;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * PREPARING, then READY or FAILED. A local gateway is ready at once; the remote one asks the
     * service on its own thread. A gateway already READY only sends READY again.
     */
    public void start() {
        // READY is broadcast again, so a listener registered after the first broadcast learns the
        // gateway is usable; the existing relay is reused.
        if (state == State.READY) {
            setState(State.READY);
            return;
        }
        // Clears the last failure, so a retry after FAILED does not report the old reason or code.
        errorCode = null;
        errorReason = null;
        // The connection this view was opened on, read when the stream is lost.
        AppState.connection = AppState.primaryStore;
        setState(State.PREPARING);

        if (type == Type.LOCAL) {
            // The HTTP port comes from the system property openhapp.camera.port and defaults to
            // 80. Port 80 is left out of the address, so with 8080 the address becomes localIP +
            // ":8080".
            int port = Integer.getInteger("openhapp.camera.port", 80);
            httpAddress = port == 80 ? camera.getLocalIP() : camera.getLocalIP() + ":" + port;
            try {
                // The RTSP user name and the camera key go into the URL's user info; relayStream
                // swaps only the host and port for the loopback relay's.
                streamUrl = relayStream("rtsp://" + camera.getRtspUserName() + ":" + camera.getKey() + "@"
                        + camera.getLocalIP() + ":" + camera.getRtspPort() + camera.getLocalPath());
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building the URL or opening the relay's socket ends in FAILED
                // with the reason responseError.
                fail(null, "responseError");
                return;
            }
            setState(State.READY);
        } else {
            // The service call blocks, so it runs off the caller's thread, and the broadcasts that
            // follow come from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startRemote();
                }
            }).start();
        }
    }

    private void startRemote() {
        try {
            CGIRemoteGatewayResponse response = ApiManager.getCgiRemoteGatewayService().cgiRemoteGateway(
                    camera.getMacAddress(), camera.getKey(), account.getUserId(), account.getToken(),
                    account.getUserGroup(), account.getPlanType(), camera.getRemotePath(),
                    UUID.randomUUID().toString(), 0);

            // Success needs code 1000 and both connection strings. code is a boxed Integer, so it
            // is compared by value with equals after the null check.
            if (response.code != null && response.code.equals(1000) && response.connectionstring != null
                    && response.connectionhttp != null) {
                // stop() may have come while the service was asked
                if (state != State.PREPARING) {
                    // Returning leaves the state as stop() set it and opens no relay, so nothing
                    // is left running for a stopped gateway.
                    return;
                }
                streamUrl = relayStream(response.connectionstring);
                if (response.connectionhttp.startsWith("https://")) {
                    // An https address gets a local plain-text proxy, and the address handed out
                    // is the proxy's, not the remote one.
                    httpAddress = startProxy(response.connectionhttp);
                } else {
                    httpAddress = response.connectionhttp.replaceFirst("^http://", "");
                }
                setState(State.READY);
            } else if (response.code != null && Message.hasCode(response.code)) {
                // Only codes that Message knows become codedError together with the code; any
                // other reply becomes responseError.
                fail(response.code, "codedError");
            } else {
                fail(null, "responseError");
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
            // A RetrofitError of kind NETWORK becomes noInternet; HTTP, conversion and other kinds
            // become responseError.
            fail(null, e.getKind() == RetrofitError.Kind.NETWORK ? "noInternet" : "responseError");
        } catch (Exception e) {
            e.printStackTrace();
            // Any other exception also ends in FAILED, so the state never stays PREPARING after an
            // error.
            fail(null, "responseError");
        }
    }

    /**
     * Relays a free local port over TLS to the https address and returns "host:port" of the plain
     * side.
     */
    private String startProxy(String url) throws Exception {
        URI uri = URI.create(url);
        // Uses 443, the https default, when the URL names no port.
        int forwardPort = uri.getPort() != -1 ? uri.getPort() : 443;
        // Binding port 0 lets the system pick a free port; the probe is closed so that SslProxy
        // can bind that number.
        ServerSocket probe = new ServerSocket(0);
        int localPort = probe.getLocalPort();
        probe.close();
        proxy = new SslProxy("gateway", localPort, uri.getHost(), forwardPort, uri.getHost());
        new Thread(proxy).start();
        // The host returned is the device's own address from InetAddress.getLocalHost, not the
        // https host.
        return InetAddress.getLocalHost().getHostAddress() + ":" + localPort;
    }

    /**
     * Starts the relay to the stream's host and port (rtsp's 554 when the URL names none) and
     * returns the URL with the relay's address in their place.
     */
    private String relayStream(String url) throws Exception {
        URI uri = URI.create(url);
        relay = new StreamRelay(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 554);
        return new URI(uri.getScheme(), uri.getUserInfo(), "127.0.0.1", relay.serverSocket.getLocalPort(),
                uri.getPath(), uri.getQuery(), uri.getFragment()).toString();
    }

    /**
     * STOPPING, then STOPPED. A gateway already stopping or stopped is left as it is.
     */
    public void stop() throws GatewayException {
        // This also covers a second call and a call before start(), because a new gateway is
        // STOPPED.
        if (state == State.STOPPING || state == State.STOPPED) {
            return;
        }
        setState(State.STOPPING);
        // The relays are closed between the two broadcasts, so a listener that sees STOPPED finds
        // them already closed.
        closeRelays();
        setState(State.STOPPED);
    }

    /**
     * Ends the stream of a READY gateway without a broadcast, so a screen that is showing gets no
     * state it does not expect; the next view finds the gateway STOPPED.
     */
    public void stopAudioStream() throws GatewayException {
        // Only a READY gateway has relays to close; in any other state the caller gets
        // GatewayException.
        if (state != State.READY) {
            throw new GatewayException("no stream to stop in state " + state.name());
        }
        closeRelays();
        // The state is set without setState, so no broadcast goes out; GatewayFactory will not
        // reuse this gateway because it is no longer READY.
        state = State.STOPPED;
    }

    /**
     * "host" or "host:port", no scheme.
     */
    public String getHttpAddress() throws GatewayException {
        if (state != State.READY) {
            throw new GatewayException("no address in state " + state.name());
        }
        return httpAddress;
    }

    /**
     * "codedError" (see errorCode), "noInternet" or "responseError".
     */
    public String getErrorReason() throws GatewayException {
        if (state != State.FAILED) {
            throw new GatewayException("no error in state " + state.name());
        }
        return errorReason;
    }

    /**
     * The code and reason are set before the broadcast, so a receiver that calls getErrorReason on
     * FAILED reads the new values.
     */
    private void fail(Integer code, String reason) {
        errorCode = code;
        errorReason = reason;
        setState(State.FAILED);
    }

    private void closeRelays() {
        // Each resource is set to null after it is closed, so a later call closes nothing a second
        // time.
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
        if (relay != null) {
            relay.close();
            relay = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Sent through LocalBroadcastManager, so only receivers inside this app get it; the send
        // happens on whichever thread changed the state.
        Intent intent = new Intent("gatewayStateChange");
        intent.putExtra("state", newState.name());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Accepts the player's connections on a loopback port and relays each one in plain TCP to the
     * camera's stream. close() ends the listener and every relayed connection.
     */
    private static final class StreamRelay implements Runnable {
        private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        /**
         * Both ends of every relayed pair are kept here under this list's lock, so close() can
         * close them all.
         */
        private final List<Socket> sockets = new ArrayList<Socket>();
        private final String host;
        private final int port;

        StreamRelay(String host, int port) throws IOException {
            this.host = host;
            this.port = port;
            // The accept thread starts in the constructor, after host and port are set.
            new Thread(this, "gateway-stream").start();
        }

        @Override
        public void run() {
            try {
                for (; ; ) {
                    // accept blocks until a player connects; when close() closes the listener,
                    // accept throws and the loop ends.
                    Socket player = serverSocket.accept();
                    Socket stream = new Socket();
                    // This block shares its lock with close(). If close() ran after accept
                    // returned, the new player is closed and the loop ends. Otherwise both sockets
                    // are registered before the connect, so close() can also cut off a connect
                    // that is in progress.
                    synchronized (sockets) {
                        if (serverSocket.isClosed()) {
                            close(player);
                            return;
                        }
                        sockets.add(player);
                        sockets.add(stream);
                    }
                    try {
                        // The connect waits at most 5000 ms; if it fails, the pair is closed and
                        // the loop goes back to accept the next player.
                        stream.connect(new InetSocketAddress(host, port), 5000);
                        // Each direction gets its own thread, so the accept loop returns to accept
                        // at once.
                        pump(player, stream);
                        pump(stream, player);
                    } catch (IOException e) {
                        close(player, stream);
                    }
                }
            } catch (IOException e) {
                // the listener was closed
            }
        }

        /** Copies one direction; when it ends, both sockets close, which ends the other one too. */
        private void pump(final Socket from, final Socket to) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        byte[] buffer = new byte[4096];
                        // read returns -1 at the end of the stream, and the copy then ends the
                        // same way as a normal close.
                        for (int read; (read = in.read(buffer)) >= 0; ) {
                            out.write(buffer, 0, read);
                        }
                    } catch (IOException e) {
                        // a socket was closed
                    } finally {
                        close(from, to);
                    }
                }
            }, "gateway-stream-relay").start();
        }

        void close() {
            synchronized (sockets) {
                // The listener is closed under the lock, so the accept loop's check sees it closed
                // and adds no pair after this.
                close(serverSocket);
                close(sockets.toArray(new Closeable[0]));
                sockets.clear();
            }
        }

        /**
         * Every close is tried even if an earlier one throws.
         */
        private static void close(Closeable... closeables) {
            for (Closeable closeable : closeables) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
