/*
 * Wi-Fi client settings read back as three strings: SSID, password and status, with unknown keys
 * ignored.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CameraH210ClientNetworkResponse {
    public String ssid;

    public String password;

    public String status;
}
