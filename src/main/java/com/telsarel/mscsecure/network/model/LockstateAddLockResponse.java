/*
 * Reads only the "access_token" key into accessToken and ignores all others.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LockstateAddLockResponse
{
    @JsonProperty("access_token")
    public String accessToken;
}
