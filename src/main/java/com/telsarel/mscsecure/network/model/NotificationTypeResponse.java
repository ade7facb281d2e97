/*
 * Notification delivery type string returned with the result code.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationTypeResponse extends BaseResponse {
    public String deliveryType;
}
