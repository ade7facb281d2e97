/*
 * Time zone name and offset, both kept as strings, plus the result code.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeZoneResponse extends BaseResponse {
    public String timeZone;
    public String offset;
}
