/*
 * Reads the "app_messages" array into Message objects, alongside the result code.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telsarel.mscsecure.model.Message;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessagesUpdateResponse extends BaseResponse {
    /**
     * The JSON key differs from the field name, so the explicit mapping is needed for this list to
     * fill.
     */
    @JsonProperty("app_messages")
    public ArrayList<Message> messages;
}
