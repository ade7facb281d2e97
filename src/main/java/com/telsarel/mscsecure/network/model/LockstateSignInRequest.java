/*
 * Request body for SignInService.signIn, written by Jackson as a "user" object holding email and
 * password.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LockstateSignInRequest {
    public User user;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        public String email;
        public String password;
    }
}
