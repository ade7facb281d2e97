/*
 * Connection details for a device: integer pan/tilt, log level and RTSP port; a key, MAC and user
 * names; a registrar; and local, remote and cell paths, each with its own aspect ratio string.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectResponse extends BaseResponse {
    /**
     * Boxed Integers stay null when a key is absent, where a primitive int would read 0.
     */
    public Integer panTilt;
    public Integer vgLogLevel;
    public Integer rtspPort;

    public String key;
    public String macAddress;
    public String rtspUserName;
    public String httpUserName;
    public String vgRegistrar;
    public String localPath;
    public String remotePath;
    public String cellPath;
    public String aspectRatio;
    public String remoteAspectRatio;
    public String cellAspectRatio;
}
