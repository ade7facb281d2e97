/*
 * Two remote gateway connection strings plus the inherited code; the JSON keys are the lowercase
 * field names.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CGIRemoteGatewayResponse extends BaseResponse {
    public String connectionstring;

    public String connectionhttp;
}
