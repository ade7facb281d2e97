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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.UUID;

import retrofit.RetrofitError;

/**
 * The connection to one camera for live view. LOCAL when the camera answered on its local IP: the
 * RTSP URL and the HTTP address are built from its Camera row. REMOTE otherwise: the service's
 * /connectionstring gives both, and an https address is reached through an SslProxy on a local
 * port. Every state change is sent as the local broadcast "gatewayStateChange" with the extra
 * "state" holding State.name().
 */
public class Gateway {

    public enum State { READY, FAILED, PREPARING, STOPPING, STOPPED }

    public enum Type { LOCAL, REMOTE }

    public volatile State state = State.STOPPED;
    public Type type;
    /**
     * The service's code when the reason is "codedError", otherwise null.
     */
    public Integer errorCode;
    public String streamUrl;

    private Context context;
    private Camera camera;
    private Account account;
    private String httpAddress;
    private String errorReason;
    private SslProxy proxy;

    public Gateway(Context context, Camera camera, Account account, Boolean reachable) {
        this.context = context.getApplicationContext();
        this.camera = camera;
        this.account = account;
        this.type = reachable ? Type.LOCAL : Type.REMOTE;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * PREPARING, then READY or FAILED. A local gateway is ready at once; the remote one asks the
     * service on its own thread. A gateway already READY only sends READY again.
     */
    public void start2() {
        if (state == State.READY) {
            setState(State.READY);
            return;
        }
        errorCode = null;
        errorReason = null;
        // The connection this view was opened on, read when the stream is lost.
        AppState.connection = AppState.primaryStore;
        setState(State.PREPARING);

        if (type == Type.LOCAL) {
            int port = Integer.getInteger("openhapp.camera.port", 80);
            httpAddress = port == 80 ? camera.getLocalIP() : camera.getLocalIP() + ":" + port;
            streamUrl = "rtsp://" + camera.getRtspUserName() + ":" + camera.getKey() + "@" + camera.getLocalIP()
                    + ":" + camera.getRtspPort() + camera.getLocalPath();
            setState(State.READY);
        } else {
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

            if (response.code != null && response.code.equals(1000) && response.connectionstring != null
                    && response.connectionhttp != null) {
                // stop() may have come while the service was asked
                if (state != State.PREPARING) {
                    return;
                }
                streamUrl = response.connectionstring;
                if (response.connectionhttp.startsWith("https://")) {
                    httpAddress = startProxy(response.connectionhttp);
                } else {
                    httpAddress = response.connectionhttp.replaceFirst("^http://", "");
                }
                setState(State.READY);
            } else if (response.code != null && Message.hasCode(response.code)) {
                fail(response.code, "codedError");
            } else {
                fail(null, "responseError");
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
            fail(null, e.getKind() == RetrofitError.Kind.NETWORK ? "noInternet" : "responseError");
        } catch (Exception e) {
            e.printStackTrace();
            fail(null, "responseError");
        }
    }

    /**
     * Relays a free local port over TLS to the https address and returns "host:port" of the plain
     * side.
     */
    private String startProxy(String url) throws Exception {
        URI uri = URI.create(url);
        int forwardPort = uri.getPort() != -1 ? uri.getPort() : 443;
        ServerSocket probe = new ServerSocket(0);
        int localPort = probe.getLocalPort();
        probe.close();
        proxy = new SslProxy("gateway", localPort, uri.getHost(), forwardPort, uri.getHost());
        new Thread(proxy).start();
        return InetAddress.getLocalHost().getHostAddress() + ":" + localPort;
    }

    /**
     * STOPPING, then STOPPED. A gateway already stopping or stopped is left as it is.
     */
    public void stop() throws GatewayException {
        if (state == State.STOPPING || state == State.STOPPED) {
            return;
        }
        setState(State.STOPPING);
        closeProxy();
        setState(State.STOPPED);
    }

    /**
     * Ends the stream of a READY gateway without a broadcast, so a screen that is showing gets no
     * state it does not expect; the next view finds the gateway STOPPED.
     */
    public void stopAudioStream() throws GatewayException {
        if (state != State.READY) {
            throw new GatewayException("no stream to stop in state " + state.name());
        }
        closeProxy();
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

    private void fail(Integer code, String reason) {
        errorCode = code;
        errorReason = reason;
        setState(State.FAILED);
    }

    private void closeProxy() {
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent("gatewayStateChange");
        intent.putExtra("state", newState.name());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
