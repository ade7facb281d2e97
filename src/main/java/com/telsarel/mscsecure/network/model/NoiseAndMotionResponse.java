/*
 * Noise and motion detection settings, each an enable value and a level, as boxed integers that
 * stay null if absent.
 */
package com.telsarel.mscsecure.network.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NoiseAndMotionResponse extends BaseResponse {
    public Integer enableNoise;
    public Integer noiseLevel;
    public Integer enableMotion;
    public Integer motionLevel;
}
