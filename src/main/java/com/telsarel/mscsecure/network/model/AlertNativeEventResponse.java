/*
 * Jackson model for an alerts payload: a list of alert items, each naming its viewer, sensor,
 * trigger, alert date, clip path and the users whose faces matched. Unknown JSON keys are ignored
 * at every level, and the result code is inherited.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertNativeEventResponse extends BaseResponse {
    public List<AlertsItem> alerts;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AlertsItem {
        /**
         * Public field names bind to JSON keys exactly as spelled, so this one reads the key "ID".
         */
        public String ID;
        public String viewer;
        public String sensorMac;
        public String sensorTriggered;
        public List<UserFace> userFaces;
        /**
         * A plain string, unlike userFaces, which is a list of objects.
         */
        public String unknownFaces;
        public String alertDate;
        public String clipPath;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserFace {
        public String userID;
    }
}
