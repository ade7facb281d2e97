/*
 * One scanned Wi-Fi network: name, password, quality, key status and an iestat string, each bound
 * to its exact JSON key. printDebug joins all five into a single line.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WifiNetwork {

    @JsonProperty("name")
    public String name;

    @JsonProperty("passwd")
    public String passwd;

    @JsonProperty("quality")
    public Integer quality;

    @JsonProperty("keystat")
    public Integer keystat;

    @JsonProperty("iestat")
    public String iestat;

    /**
     * No-argument constructor that Jackson uses to create the instance before filling its fields.
     */
    public WifiNetwork() {

    }

    /**
     * Builds "name: N passwd: P quality: Q keystat: K iestat: I" with single spaces between parts;
     * a null field prints as "null", so a missing quality gives "quality: null".
     */
    public String printDebug() {
        String s = new String();
        s += "name: " + name + " ";
        s += "passwd: " + passwd + " ";
        s += "quality: " + quality + " ";
        s += "keystat: " + keystat + " ";
        s += "iestat: " + iestat;

        return s;
    }
}
