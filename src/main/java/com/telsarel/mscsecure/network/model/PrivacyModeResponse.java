/*
 * Privacy mode held as a string here, whereas LoginResponse holds it as an Integer.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PrivacyModeResponse extends BaseResponse {
    public String privacyMode;
}
