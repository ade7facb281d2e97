/*
 * Jackson fills this from the token endpoint's JSON; unknown fields are skipped, and if expires_in
 * is missing, expiresIn stays 0.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The OAuth token reply. expiresIn is in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LockstateLoginResponse {
    @JsonProperty("access_token")
    public String accessToken;
    @JsonProperty("refresh_token")
    public String refreshToken;
    @JsonProperty("expires_in")
    public int expiresIn;
}
