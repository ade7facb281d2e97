/*
 * Records one long clip from the microphone and uploads it to a camera in a single HTTP/1.1 POST
 * over a raw socket, running on its own thread. run waits up to 20 seconds while the 200,000-byte
 * recorder buffer fills, then reads it once. It passes the read through DecodingInputStream into a
 * buffer half the size of the read, padded to a multiple of 640 bytes, and sends the request head,
 * an inline credential prefix and the encoded audio in one write. The loop always breaks after
 * that first send, and an interrupt during the wait cuts the wait short and stops the recorder
 * before the read. Cleanup then closes the socket, releases the recorder and calls
 * VideoPlayerActivity.endTalk.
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

public class TransferSender implements Runnable {
    private static final String TAG = TransferSender.class.getSimpleName();
    /**
     * 200,000 bytes of 16-bit mono at 8000 Hz is 100,000 samples, or 12.5 s of audio, and is also
     * the most that one read can return.
     */
    private static int bufferSize = 200000;
    private AudioRecord recorder;
    private String host;
    private Camera camera;
    private int port;

    public TransferSender(final Camera camera, String host) {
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
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, TransferSender.bufferSize);
        if (recorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
            long ts = System.currentTimeMillis();
            recorder.startRecording();
            byte[] buffer = new byte[TransferSender.bufferSize];
            int count = 0;
            Socket sock = null;
            try {
                // The connection is opened before recording ends, so it sits idle through the
                // whole wait below.
                sock = new Socket(host, port);
                sock.setSoLinger(true, 0);
                sock.setSoTimeout(0);
                // Set when the pacing loop sees an interrupt, because Thread.interrupted clears
                // the flag while reporting it.
                boolean interrupted = false;
                while (!Thread.interrupted() && !interrupted) {
                    // busy-wait until the recording is due
                    while (ts + TransferSender.bufferSize / 10 > System.currentTimeMillis() && !interrupted) {
                        interrupted = Thread.interrupted();
                        assert true;
                    }
                    if (interrupted) {
                        recorder.stop();
                    }
                    // count is the number of bytes actually read, at most bufferSize, and it
                    // drives both the encoded size and the copy below.
                    count = recorder.read(buffer, 0, buffer.length);
                    int missing = 0;
                    // pad the encoded size up to a multiple of 640 input bytes
                    missing = 640 - (count % 640);
                    byte[] encBuffer = new byte[(count + missing) / 2];
                    byte[] sBuf = buffer;
                    // Short reads are copied into an exact-length array so the decoder sees only
                    // recorded bytes. If count is above bufferSize - 640 (199,360) or is negative,
                    // the full buffer is passed as is; a full read of 200,000 gives missing 320
                    // and an encBuffer of 100,160 bytes.
                    if (count <= TransferSender.bufferSize - 640 && count >= 0) {
                        sBuf = new byte[count];
                        System.arraycopy(buffer, 0, sBuf, 0, count);
                    }
                    InputStream bais = new ByteArrayInputStream(sBuf);
                    try {
                        new DecodingInputStream(bais).read(encBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int size = encBuffer.length;
                    String req = "POST /cgi-bin/transfer_8127 HTTP/1.1" + "\r\n";
                    req += "User-Agent: Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.1; WOW64; Trident/6.0)" + "\r\n";
                    String basicAuth = camera.getHttpUserName() + ":" + camera.getKey();
                    String basicAuthB64Enc = Base64.encodeToString(basicAuth.getBytes(), Base64.DEFAULT);
                    // drop the trailing newline added by Base64.DEFAULT
                    basicAuthB64Enc = basicAuthB64Enc.substring(0, basicAuthB64Enc.length() - 1);
                    req += "Authorization: Basic " + basicAuthB64Enc + "\r\n";
                    req += "Host: " + host + ":" + port + "\r\n";
                    req += "Content-Type: audio/basic" + "\r\n";
                    // Whenever count is not negative, count + missing is a multiple of 640, so
                    // encBuffer's length is a multiple of 320 and this rounding leaves size
                    // unchanged; for example, 100,160 stays 100,160.
                    size = size - size % 320;
                    // the body starts with "audio:Authorization:" (20 bytes), the encoded credentials and ";data:" (6 bytes)
                    req += "Content-Length: " + (size + 26 + basicAuthB64Enc.length()) + "\r\n\r\n";
                    req += "audio:Authorization:" + basicAuthB64Enc + ";data:";
                    // The head, the credential prefix and the audio are joined into one array so
                    // they go out in a single write and flush.
                    byte[] bReq = req.getBytes();
                    byte[] bNdata = new byte[encBuffer.length + bReq.length];
                    System.arraycopy(bReq, 0, bNdata, 0, bReq.length);
                    System.arraycopy(encBuffer, 0, bNdata, bReq.length, encBuffer.length);
                    sock.getOutputStream().write(bNdata);
                    sock.getOutputStream().flush();
                    // only a single recording is sent per run
                    break;
                }
                // Because close uses zero linger and resets the connection, this pause gives the
                // upload 200 ms before the socket is closed. Thread.interrupted already cleared
                // the flag, so the sleep is not cut short.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } catch (UnknownHostException uhex) {
                uhex.printStackTrace();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            } finally {
                // sock is null when the Socket constructor threw, and in that case socket cleanup
                // is skipped.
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
            // Recorder cleanup happens after the socket is closed and only on the initialized
            // path; endTalk follows on every normal return from run.
            recorder.stop();
            recorder.release();

        }
        recorder = null;
        VideoPlayerActivity.endTalk();

    }
}
