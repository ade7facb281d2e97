/*
 * Common base for server replies, carrying a numeric result code; unknown keys are ignored.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseResponse {
    public Integer code;
}
