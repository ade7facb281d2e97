/*
 * Online state and IP address of a device; the underscore in ip_address lets it match that JSON
 * key directly.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceOnlineResponse extends BaseResponse {
    public String state;
    public String ip_address;
}
