// Stand-in for the video player SDK's player view: no decoding. Open tries a TCP connection to the
// stream's host and port (for rtsp, one OPTIONS request that must be answered) and reports what it
// met through the callback (on the main thread, one code after the other); while "playing" it
// shows, and snapshots, a solid-colour frame. An rtsp connection stays open while it plays, and
// its end by the far side is reported as CP_ERROR_DISCONNECTED, unless the player is paused.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class MediaPlayer extends FrameLayout {

    static {
        System.loadLibrary("vegplayer");
    }

    public interface MediaPlayerCallback {
        int Status(int what);

        int OnReceiveData(ByteBuffer buffer, int size, long timeStamp);
    }

    public enum PlayerNotifyCodes {
        CP_CONNECT_STARTING(101),
        CP_CONNECT_FAILED(102),
        CP_INTERRUPTED(103),
        CP_ERROR_DISCONNECTED(104),
        CP_STOPPED(105),
        CP_RECORD_STARTED(106),
        CP_RECORD_STOPPED(107),
        PLP_BUILD_FAILED(201),
        PLP_PLAY_SUCCESSFUL(202),
        PLP_PLAY_FAILED(203),
        PLP_CLOSE_STARTING(204),
        PLP_CLOSE_SUCCESSFUL(205),
        PLP_CLOSE_FAILED(206),
        PLP_ERROR(207),
        PLP_EOS(208),
        VDP_STOPPED(301),
        VRP_NEED_SURFACE(401),
        VRP_STOPPED(402),
        ADP_STOPPED(501),
        ARP_STOPPED(601);

        private final int value;

        PlayerNotifyCodes(int value) {
            this.value = value;
        }

        public static PlayerNotifyCodes forValue(int value) {
            for (PlayerNotifyCodes code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return null;
        }
    }

    public enum PlayerRecordFlags {
        PP_RECORD_AUTO_START(1),
        PP_RECORD_SPLIT_BY_TIME(2);

        private final int value;

        PlayerRecordFlags(int value) {
            this.value = value;
        }

        public static int forType(PlayerRecordFlags flag) {
            return flag.value;
        }
    }

    // One frame: width x height pixels, 4 bytes each (R, G, B, A), as Bitmap.copyPixelsFromBuffer
    // reads them into an ARGB_8888 bitmap.
    public static class VideoShot {
        private final int width;
        private final int height;
        private final ByteBuffer data;

        VideoShot(int width, int height, ByteBuffer data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public ByteBuffer getData() {
            return data;
        }
    }

    public static class Config {
        private int aspectRatioZoomModePercent = 100;

        public int getAspectRatioZoomModePercent() {
            return aspectRatioZoomModePercent;
        }

        public void setAspectRatioZoomModePercent(int percent) {
            aspectRatioZoomModePercent = percent;
        }
    }

    // The colour of the frame shown and snapshotted while playing (dark grey).
    private static final int FRAME_COLOR = 0xFF404040;

    // One queue for all players: two views (split screen) feed one handler in the app, so a code
    // of either player is handled before the next code of any player.
    private static final LinkedList<Runnable> steps = new LinkedList<Runnable>();
    private static Handler handler;
    private static boolean draining;
    private final SurfaceView surfaceView;
    private final Config config = new Config();
    private MediaPlayerCallback callback;
    // Counts opens and closes; a connection result for an earlier one is dropped.
    private volatile int session;
    // The open rtsp connection, closed when the session ends.
    private Socket stream;
    private boolean open;
    private volatile boolean playing;
    // Between onPause() and onResume() the stream isn't read, so its end is not reported.
    private boolean paused;
    private boolean recording;
    private String recordPath;

    public MediaPlayer(Context context) {
        this(context, null);
    }

    public MediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void Open(String url, int connectionTimeout, MediaPlayerCallback callback) {
        open(url, connectionTimeout, callback);
    }

    // Only the url, the 11th argument (taken as the connection timeout in ms) and the callback are
    // used; the other settings mean nothing to the stand-in.
    public void Open(String url, int option1, int option2, int option3, int option4, int option5,
                     int option6, int option7, int option8, int option9, int connectionTimeout, int option10,
                     MediaPlayerCallback callback) {
        open(url, connectionTimeout, callback);
    }

    private void open(final String url, final int timeout, MediaPlayerCallback callback) {
        this.callback = callback;
        open = true;
        endSession();
        final int session = this.session;
        report(session, PlayerNotifyCodes.CP_CONNECT_STARTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Socket socket = connect(url, timeout);
                final boolean connected = socket != null;
                showPlaying(session, connected);
                if (!connected) {
                    report(session, PlayerNotifyCodes.CP_CONNECT_FAILED);
                    return;
                }
                report(session, PlayerNotifyCodes.VRP_NEED_SURFACE);
                report(session, PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL);
                // For a url that is not rtsp, connect returns a socket it has already closed, so
                // keep refuses it. The player then stays "playing" after PLP_PLAY_SUCCESSFUL, and
                // no CP_ERROR_DISCONNECTED ever follows.
                if (keep(session, socket)) {
                    try {
                        InputStream in = socket.getInputStream();
                        byte[] buffer = new byte[4096];
                        while (in.read(buffer) >= 0) {
                        }
                    } catch (IOException e) {
                        // closed by Close()
                    }
                    showPlaying(session, false);
                    report(session, PlayerNotifyCodes.CP_ERROR_DISCONNECTED);
                }
            }
        }, "MediaPlayer-connect").start();
    }

    // On the main thread, in order with the codes: whether the session still current plays.
    private void showPlaying(final int session, final boolean connected) {
        step(new Runnable() {
            @Override
            public void run() {
                if (session == MediaPlayer.this.session) {
                    playing = connected;
                    surfaceView.setBackgroundColor(connected ? FRAME_COLOR : 0);
                }
            }
        });
    }

    // The connection to the stream's host and port (rtsp 554, https 443, otherwise 80 by default),
    // or null when it does not answer. Only an rtsp connection is left open.
    private static Socket connect(String url, int timeout) {
        Socket socket = new Socket();
        try {
            Uri uri = Uri.parse(url);
            int port = uri.getPort();
            if (port == -1) {
                port = "rtsp".equalsIgnoreCase(uri.getScheme()) ? 554 : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            }
            socket.connect(new InetSocketAddress(uri.getHost(), port), timeout > 0 ? timeout : 5000);
            if (!"rtsp".equalsIgnoreCase(uri.getScheme())) {
                socket.close();
                return socket;
            }
            socket.getOutputStream().write(("OPTIONS rtsp://" + uri.getHost() + ":" + port + uri.getPath()
                    + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes("ISO-8859-1"));
            socket.setSoTimeout(timeout > 0 ? timeout : 5000);
            // Any first byte counts as the answer and its status line is never checked. No
            // DESCRIBE, SETUP or PLAY follows, whereas the SDK's player completes the RTSP set-up
            // and decodes the stream.
            if (socket.getInputStream().read() < 0) {
                throw new IOException("no answer");
            }
            socket.setSoTimeout(0);
            return socket;
        } catch (Exception e) {
            close(socket);
            return null;
        }
    }

    // Keeps an open rtsp connection as the session's stream; false (and closed) when it is not
    // open or the session has already ended.
    private synchronized boolean keep(int session, Socket socket) {
        if (socket.isClosed() || session != this.session) {
            close(socket);
            return false;
        }
        stream = socket;
        return true;
    }

    private synchronized void endSession() {
        session++;
        if (stream != null) {
            close(stream);
            stream = null;
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public void Close() {
        endSession();
        playing = false;
        surfaceView.setBackgroundColor(0);
        if (open) {
            open = false;
            report(0, PlayerNotifyCodes.PLP_CLOSE_STARTING);
            report(0, PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL);
        }
    }

    /**
     * Empty: nothing is resumed here, unlike the SDK player, whose Play restarts a paused stream.
     */
    public void Play() {
    }

    /**
     * Empty: the connection keeps being read and the frame keeps showing, unlike the SDK player,
     * whose Pause holds playback.
     */
    public void Pause() {
    }

    /**
     * Only the path is kept. The flags, split time, split size and prefix are ignored, so no
     * auto-start or splitting ever happens.
     */
    public void RecordSetup(String path, int flags, int splitTime, int splitSize, String prefix) {
        recordPath = path;
    }

    // Nothing is written: the stand-in has no stream to record. Only the codes are reported.
    public void RecordStart() {
        if (playing) {
            recording = true;
            report(0, PlayerNotifyCodes.CP_RECORD_STARTED);
        }
    }

    public void RecordStop() {
        if (recording) {
            recording = false;
            report(0, PlayerNotifyCodes.CP_RECORD_STOPPED);
        }
    }

    /**
     * Returns the path given to RecordSetup whatever which is, and null before any setup. The SDK
     * instead names the files it actually recorded.
     */
    public String RecordGetFileName(int which) {
        return recordPath;
    }

    // A solid-colour frame of the given size (-1: the view's size, or 320x240 before layout); null
    // when nothing plays.
    public VideoShot getVideoShot(int width, int height) {
        if (!playing) {
            return null;
        }
        int w = width > 0 ? width : getWidth() > 0 ? getWidth() : 320;
        int h = height > 0 ? height : getHeight() > 0 ? getHeight() : 240;
        ByteBuffer data = ByteBuffer.allocate(w * h * 4);
        for (int i = 0; i < w * h; i++) {
            data.put((byte) (FRAME_COLOR >> 16)).put((byte) (FRAME_COLOR >> 8)).put((byte) FRAME_COLOR).put((byte) (FRAME_COLOR >>> 24));
        }
        data.rewind();
        return new VideoShot(w, h, data);
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public Config getConfig() {
        return config;
    }

    // Applies the zoom percent to the picture.
    public void UpdateView() {
        float scale = config.getAspectRatioZoomModePercent() / 100f;
        surfaceView.setScaleX(scale);
        surfaceView.setScaleY(scale);
    }

    public void onStart() {
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        endSession();
        open = false;
        playing = false;
        callback = null;
    }

    // Hands a code to the callback on the main thread. Session 0 always goes; any other only while
    // it is still the current open. A paused player drops a dropped stream's code.
    private void report(final int session, final PlayerNotifyCodes code) {
        step(new Runnable() {
            @Override
            public void run() {
                if ((session == 0 || session == MediaPlayer.this.session) && callback != null
                        && !(paused && code == PlayerNotifyCodes.CP_ERROR_DISCONNECTED)) {
                    callback.Status(code.value);
                }
            }
        });
    }

    // Runs the steps in order on the main thread, one per message, so whatever a step posts (the
    // callers queue each code for their own handler, some dropping a code still queued) is handled
    // before the next step.
    private static void step(Runnable runnable) {
        synchronized (steps) {
            steps.add(runnable);
            if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
                handler = new Handler(Looper.getMainLooper());
            }
            if (!draining && !handler.hasCallbacks(drain)) {
                handler.post(drain);
            }
        }
    }

    private static final Runnable drain = new Runnable() {
        @Override
        public void run() {
            Runnable next;
            synchronized (steps) {
                next = steps.poll();
                draining = true;
            }
            try {
                if (next != null) {
                    next.run();
                }
            } finally {
                synchronized (steps) {
                    draining = false;
                    if (!steps.isEmpty() && !handler.hasCallbacks(this)) {
                        handler.post(this);
                    }
                }
            }
        }
    };
}
