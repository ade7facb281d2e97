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

import eu.branebex.labs.android.camview.scanner.decoder.zxing.ZXDecoder;

public class ScannerLiveView extends FrameLayout {

    // Scanner events: started, stopped, failed, a code was read.
    public interface ScannerViewEventListener {
        void onScannerStarted();

        void onScannerStopped();

        void onScannerError(Throwable throwable);

        void onCodeScanned(String code);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ImageView preview;
    private final ImageView hud;
    private ScannerViewEventListener listener;
    private ZXDecoder decoder;
    private boolean playSound = true;
    private boolean scanning;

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

    public void setScannerViewEventListener(ScannerViewEventListener listener) {
        this.listener = listener;
    }

    public void setDecoder(ZXDecoder decoder) {
        this.decoder = decoder;
    }

    // Starts the camera.
    public void startScanner() {
        if (scanning) {
            return;
        }
        scanning = true;
        setActivated(true);
        if (listener != null) {
            listener.onScannerStarted();
        }
        // No camera is opened: this only queues the first look at the picture file.
        // onScannerStarted has already gone out before any frame is read, whereas the library's
        // view starts the phone's camera here.
        handler.post(look);
    }

    // Stops the camera.
    public void stopScanner() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(look);
        setActivated(false);
        if (listener != null) {
            listener.onScannerStopped();
        }
    }

    private static Bitmap decode(String path) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    // One look at the picture, on the main thread (the phone's preview frames arrive there too).
    private final Runnable look = new Runnable() {
        @Override
        public void run() {
            String path = System.getProperty("openhapp.camera.image");
            if (path != null && new File(path).isFile()) {
                Bitmap bitmap = decode(path);
                if (bitmap == null) {
                    scanning = false;
                    setActivated(false);
                    if (listener != null) {
                        listener.onScannerError(new IOException("cannot read the picture " + path));
                    }
                    return;
                }
                preview.setImageBitmap(bitmap);
                String code = decoder != null ? decoder.decode(bitmap) : null;
                if (code != null) {
                    if (playSound) {
                        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_PROP_BEEP);
                    }
                    if (listener != null) {
                        listener.onCodeScanned(code);
                    }
                }
            }
            if (scanning) {
                handler.postDelayed(this, 500);
            }
        }
    };
}
