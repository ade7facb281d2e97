/*
 * Sign-in result with a user id string and a success flag.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LockstateSignInResponse {
    public String id;
    /**
     * A primitive boolean, so it reads false when the key is missing.
     */
    public boolean success;
}
