/*
 * Reads the "app_urls" array into ReferenceURL objects, the same type whose resolve() supplies the
 * API endpoints, alongside the result code.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsarel.mscsecure.model.ReferenceURL;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlUpdateResponse extends BaseResponse {

    @JsonProperty("app_urls")
    public ArrayList<ReferenceURL> urls;
}
