/*
 * Result of registering a device: its id string plus numeric device and unit types, alongside the
 * result code.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterDeviceResponse extends BaseResponse {
    public String deviceID;

    public Integer deviceType;

    public Integer unitType;
}
