/*
 * User first and last name returned with the result code; other keys are ignored.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileResponse extends BaseResponse {
    public String userFirstName;
    public String userLastName;
}
