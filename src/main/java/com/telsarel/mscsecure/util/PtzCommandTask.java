/*
 * Each run opens a fresh connection from the fields set in the constructor, reads the reply to its
 * end and disconnects. Nothing is reported back to the caller.
 */
package com.telsarel.mscsecure.util;

import android.util.Base64;

import com.telsarel.mscsecure.model.Camera;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one pan/tilt move to the camera: GET /cgi-bin/ptz.cgi?action=<direction>&steps=<n> on its
 * HTTP address, with Basic auth from the camera's HTTP user name and key. Failures are only
 * logged.
 */
public class PtzCommandTask implements Runnable {
    private Camera camera;
    private String httpAddress;
    private String direction;
    private int steps;

    public PtzCommandTask(Camera camera, String httpAddress, String direction, int steps) {
        this.camera = camera;
        this.httpAddress = httpAddress;
        this.direction = direction;
        this.steps = steps;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // direction and steps go into the URL exactly as given: "left" and 3 give
            // ...?action=left&steps=3.
            URL url = new URL("http://" + httpAddress + "/cgi-bin/ptz.cgi?action=" + direction + "&steps=" + steps);
            connection = (HttpURLConnection) url.openConnection();
            String basicAuth = camera.getHttpUserName() + ":" + camera.getKey();
            // NO_WRAP keeps the encoded credentials on one line, as a header value needs.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP));
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // For codes of 400 and up getInputStream throws, so the error stream is read instead;
            // that stream can be null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                // The body is read and thrown away; only the round trip matters.
                while (in.read() != -1) { }
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
