/*
 * A checked exception, so every caller of a Gateway method that depends on state must catch or
 * declare it.
 */
package com.telsarel.mscsecure.gateway;

/**
 * Thrown when a gateway is asked for something its current state cannot give.
 */
public class GatewayException extends Exception {
    public GatewayException(String message) {
        super(message);
    }
}
