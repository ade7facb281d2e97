// Stand-in for the QR scanner library's live camera view: the phone's camera is a picture file
// named by the system property openhapp.camera.image (a PNG). While started, it looks at that
// picture every half second, shows it, decodes it with the decoder and reports each code read.
package eu.branebex.labs.android.camview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import eu.branebex.labs.android.camview.a.a.a.b_2;

public class ScannerLiveView extends FrameLayout {

    // Scanner events: a() started, b() stopped, a(Throwable) failed, a(String) a code was read.
    public interface a_2 {
        void a();

        void b();

        void a(Throwable throwable);

        void a(String code);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView preview;
    private final ImageView hud;
    private a_2 listener;
    private b_2 decoder;
    private boolean playSound = true;
    private volatile Thread scanThread;

    public ScannerLiveView(Context context) {
        this(context, null);
    }

    public ScannerLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        hud = new ImageView(context);
        hud.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(hud, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHudImageResource(int resId) {
        hud.setImageResource(resId);
    }

    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

    public void setScannerViewEventListener(a_2 listener) {
        this.listener = listener;
    }

    public void setDecoder(b_2 decoder) {
        this.decoder = decoder;
    }

    // Starts the camera.
    public void b() {
        if (scanThread != null) {
            return;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                scan(Thread.currentThread());
            }
        }, "ScannerLiveView");
        scanThread = thread;
        setActivated(true);
        if (listener != null) {
            listener.a();
        }
        thread.start();
    }

    // Stops the camera.
    public void c() {
        Thread thread = scanThread;
        if (thread == null) {
            return;
        }
        scanThread = null;
        thread.interrupt();
        setActivated(false);
        if (listener != null) {
            listener.b();
        }
    }

    private static Bitmap decode(String path) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private void scan(final Thread thread) {
        while (scanThread == thread) {
            String path = System.getProperty("openhapp.camera.image");
            if (path != null && new File(path).isFile()) {
                final Bitmap bitmap = decode(path);
                if (bitmap == null) {
                    final IOException error = new IOException("cannot read the picture " + path);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scanThread == thread) {
                                scanThread = null;
                                setActivated(false);
                                if (listener != null) {
                                    listener.a(error);
                                }
                            }
                        }
                    });
                    return;
                }
                final String code = decoder != null ? decoder.decode(bitmap) : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanThread != thread) {
                            return;
                        }
                        preview.setImageBitmap(bitmap);
                        if (code != null) {
                            if (playSound) {
                                new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                            if (listener != null) {
                                listener.a(code);
                            }
                        }
                    }
                });
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
