/*
 * Result of registering a user: auth token, numeric user id, group, first and last name, and user
 * type, alongside the result code.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterUserResponse extends BaseResponse {
    public String token;

    public Integer userID;

    public String userGroup;

    public String userFirstName;

    public String userLastName;

    public Integer userType;

}
