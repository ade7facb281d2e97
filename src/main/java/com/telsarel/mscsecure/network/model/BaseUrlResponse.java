/*
 * Jackson model for a configuration payload: service and site URLs, the supported device list, and
 * two key/secret pairs. It does not extend BaseResponse, so it has no code field.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.telsarel.mscsecure.model.SupportedDevice;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseUrlResponse {
    public String serviceURL;

    public String siteURL;

    public ArrayList<SupportedDevice> supportedDevices;

    public String stripeKey;

    public String stripeSecret;

    public String registerDeviceKey;

    public String registerDeviceSecret;
}
