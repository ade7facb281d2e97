/*
 * Parses a property listing into entries that each hold a name, an id and a uuid string. Unknown
 * keys are ignored both at the top level and in each entry. It is the reply type of
 * ConnectService.properties.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LockstatePropertiesResponse {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LockstateProperty {
        @JsonProperty("name")
        public String name;
        @JsonProperty("id")
        public String id;
        @JsonProperty("uuid")
        public String uuid;
    }

    /**
     * Stays null when the "properties" key is absent from the reply.
     */
    public List<LockstateProperty> properties;
}
