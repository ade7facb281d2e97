/*
 * Sends microphone audio to a camera's talkback endpoint over a raw socket, and runs on its own
 * thread. The credential goes URL-encoded in the query string of an HTTP/1.0 POST that has no
 * headers. The body is then an endless series of small chunks: each 1280-byte PCM read is run
 * through DecodingInputStream into 640 bytes and written. Interrupting the thread ends the loop,
 * after which the socket and recorder are released and VideoPlayerActivity.endTalk is called.
 */
package com.telsarel.mscsecure.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.telsarel.mscsecure.activity.VideoPlayerActivity;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.util.DecodingInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class TalkbackSender implements Runnable {
    private static final String TAG = TalkbackSender.class.getSimpleName();
    /**
     * 1280 bytes of 16-bit mono at 8000 Hz is 640 samples, or 80 ms of audio per chunk.
     */
    private static int bufferSize = 1280;
    private AudioRecord recorder;
    private String host;
    private Camera camera;
    private int port;

    public TalkbackSender(final Camera camera, String host) {
        this.camera = camera;
        if (host.indexOf(":") != -1) {
            String[] hostPort = host.split(":");
            this.host = hostPort[0];
            this.port = Integer.parseInt(hostPort[1]);
        } else {
            this.host = host;
            this.port = 80;
        }
    }

    @Override
    public void run() {
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, TalkbackSender.bufferSize);
        if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
            long ts = System.currentTimeMillis();
            recorder.startRecording();
            byte[] buffer = new byte[TalkbackSender.bufferSize];
            byte[] encBuffer = new byte[TalkbackSender.bufferSize / 2];
            Socket sock = null;
            try {
                sock = new Socket(this.host, this.port);
                sock.setSoLinger(true, 0);
                sock.setSoTimeout(0);
                // URLEncoder keeps characters such as & or = in the key from breaking the query
                // string. No header follows, so the blank line ends the request head right after
                // the request line.
                String req = "POST /cgi-bin/talkback.cgi?user=deviceadmin&pwd=" + URLEncoder.encode(this.camera.getKey(), "UTF-8") + " HTTP/1.0\r\n\r\n";
                sock.getOutputStream().write(req.getBytes());
                sock.getOutputStream().flush();
                // This local flag records an interrupt seen in the pacing loop, because
                // Thread.interrupted clears the thread's own flag when it returns true.
                boolean interrupted = false;
                while (!Thread.interrupted() && !interrupted) {
                    // busy-wait until the next chunk is due
                    while (ts + TalkbackSender.bufferSize / 15 > System.currentTimeMillis() && !interrupted) {
                        interrupted = Thread.interrupted();
                        assert true;
                    }
                    // On an interrupt the recorder is stopped, but the current chunk is still
                    // read, encoded and sent once more before the outer condition ends the loop.
                    if (interrupted) {
                        recorder.stop();
                    }
                    recorder.read(buffer, 0, buffer.length);
                    InputStream bais = new ByteArrayInputStream(buffer);
                    try {
                        new DecodingInputStream(bais).read(encBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sock.getOutputStream().write(encBuffer);
                    sock.getOutputStream().flush();
                    // The timestamp is taken after the write, so the 85 ms pause counts from the
                    // end of sending rather than from the start of the previous read.
                    ts = System.currentTimeMillis();
                }
                try {
                    // Both interrupt checks cleared the flag, so this pause before closing runs
                    // its full 200 ms unless a new interrupt arrives.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } catch (UnknownHostException uhex) {
                uhex.printStackTrace();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            } finally {
                // sock stays null if the Socket constructor threw, for example with
                // UnknownHostException, so cleanup is guarded.
                if (sock != null) {
                    try {
                        sock.getOutputStream().close();
                        if (!sock.isClosed()) {
                            sock.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs after the socket is closed; a recorder already stopped in the loop is stopped
            // again here before release.
            recorder.stop();
            recorder.release();

        }
        recorder = null;
        VideoPlayerActivity.endTalk();

    }
}
