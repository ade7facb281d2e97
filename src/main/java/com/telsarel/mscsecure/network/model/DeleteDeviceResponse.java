/*
 * Declares no fields of its own; only the inherited result code is kept.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeleteDeviceResponse extends BaseResponse {
}
