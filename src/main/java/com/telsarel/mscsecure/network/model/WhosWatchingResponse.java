/*
 * Alert settings for type, enable, level and duration, held as primitive ints, so missing keys
 * read as 0.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WhosWatchingResponse extends BaseResponse {
    public int alertType;
    public int enable;
    public int level;
    public int duration;
}
