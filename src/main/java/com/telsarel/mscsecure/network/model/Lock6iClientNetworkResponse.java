/*
 * Wi-Fi client settings for a lock as three strings: SSID, password and status, with unknown keys
 * ignored.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Lock6iClientNetworkResponse {
    public String ssid;

    public String password;

    public String status;
}
