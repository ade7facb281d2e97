/*
 * Streams microphone audio to a camera over one long HTTP POST on a raw socket, and is meant to
 * run on its own thread. The constructor splits the target into host and port. run opens an 8 kHz
 * 16-bit mono recorder and sends a request head with Basic authorization once. It then repeatedly
 * reads a PCM chunk, passes it through DecodingInputStream into a half-sized buffer and writes
 * that buffer as body data until the thread is interrupted. The socket and recorder are released
 * on the way out, and VideoPlayerActivity.endTalk is called last, even when the recorder fails to
 * initialize.
 */
package com.telsarel.mscsecure.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import com.telsarel.mscsecure.activity.VideoPlayerActivity;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.util.DecodingInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class InstreamSender implements Runnable {
    /**
     * Chunk size in bytes for the recorder buffer and for each read: 6000 bytes of 16-bit mono at
     * 8000 Hz is 3000 samples, or 375 ms of audio.
     */
    private static int bufferSize = 6000;
    private AudioRecord recorder;
    private String host;
    private Camera camera;
    private int port;

    public InstreamSender(final Camera camera, String host) {
        this.camera = camera;
        // A value like "cam:8080" gives host "cam" and port 8080; without a colon, port 80 is
        // used. A non-numeric port makes parseInt throw from the constructor.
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
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, InstreamSender.bufferSize);
        if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
            long ts = System.currentTimeMillis();
            recorder.startRecording();
            byte[] buffer = new byte[InstreamSender.bufferSize];
            // The output chunk is half the PCM chunk, 3000 bytes here, and is filled by
            // DecodingInputStream.read below.
            byte[] encBuffer = new byte[InstreamSender.bufferSize / 2];
            Socket sock = null;
            try {
                sock = new Socket(this.host, this.port);
                // Linger with a zero timeout makes close reset the connection at once instead of
                // draining unsent data; a timeout of 0 means reads never time out.
                sock.setSoLinger(true, 0);
                sock.setSoTimeout(0);
                String basicAuth = camera.getHttpUserName() + ":" + camera.getKey();
                String basicAuthB64Enc = Base64.encodeToString(basicAuth.getBytes(), Base64.DEFAULT);
                // drop the trailing newline added by Base64.DEFAULT
                basicAuthB64Enc = basicAuthB64Enc.substring(0, basicAuthB64Enc.length() - 1);
                String req = "POST /cgi-bin/instream.cgi HTTP/1.1" + "\r\n";
                req += "Authorization: Basic " + basicAuthB64Enc + "\r\n";
                req += "User-Agent: Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0)" + "\r\n";
                req += "Host: " + host + ":" + port + "\r\n";
                req += "Accept: */*" + "\r\n";
                req += "Content-Type: audio/basic" + "\r\n";
                // The body length is declared up front as a fixed 30,000,000 bytes; at 3000 bytes
                // per 375 ms, or 8000 bytes per second, that covers 3750 seconds of streaming.
                int size = 30 * 1000 * 1000;
                req += "Content-Length: " + size + "\r\n";
                req += "Expect: 100-continue" + "\r\n\r\n";
                sock.getOutputStream().write(req.getBytes());
                sock.getOutputStream().flush();
                // Thread.interrupted clears the flag it reads, so the sleep after the loop is not
                // cut short by the same interrupt.
                while (!Thread.interrupted()) {
                    // busy-wait until the next chunk is due
                    while (ts + InstreamSender.bufferSize / 16 > System.currentTimeMillis()) ;
                    ts = System.currentTimeMillis();
                    recorder.read(buffer, 0, buffer.length);
                    // Each chunk gets a new DecodingInputStream over a fresh ByteArrayInputStream;
                    // a decoding IOException is only logged, and encBuffer is still written.
                    InputStream bais = new ByteArrayInputStream(buffer);
                    try {
                        new DecodingInputStream(bais).read(encBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sock.getOutputStream().write(encBuffer);
                    sock.getOutputStream().flush();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } catch (UnknownHostException uhex) {
                uhex.printStackTrace();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            } finally {
                try {
                    // Closing a socket's output stream also closes the socket, and with zero
                    // linger any pending bytes are dropped.
                    sock.getOutputStream().close();
                    sock.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The recorder is stopped and released only after the socket work ends, and only on
            // the initialized path.
            recorder.stop();
            recorder.release();

        }
        recorder = null;
        VideoPlayerActivity.endTalk();

    }
}
