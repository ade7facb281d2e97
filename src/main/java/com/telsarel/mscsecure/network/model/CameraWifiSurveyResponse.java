/*
 * Wraps a list of WifiNetwork entries; it has no ignore-unknown annotation.
 */
package com.telsarel.mscsecure.network.model;

import java.util.List;

public class CameraWifiSurveyResponse {
    public List<WifiNetwork> wifiNetworks;
}
