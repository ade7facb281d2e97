/*
 * Login payload: auth token, user id, type and group, service and site URLs, video timeouts for
 * Wi-Fi and cellular, home network name, terms date, plan, offer and privacy mode. A nested
 * "lists" object holds the user's camera entries, and the result code comes from BaseResponse.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse extends BaseResponse {
    public String token;

    public Integer userID;

    public Integer userType;

    public String userGroup;

    public String serviceURL;

    public String siteURL;

    public Integer videoWifiTimeout;

    public Integer videoCellTimeout;

    public String homeNetworkName;

    public Integer showHome;

    public String termsDate;

    public Integer planType;

    public String offer;

    public Integer privacyMode;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class WeirdList {
        public String id;
        public String title;
        public List<JsonCamera> items;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JsonCamera {
        public String name;
        public String mac;
        public String key;
        public String localIP;
        public Integer unitType;
        public String deviceID;
        public Integer deviceType;
        public String online;
    }

    public WeirdList lists;
}
