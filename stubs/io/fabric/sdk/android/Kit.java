// Stand-in for the crash-reporting framework's kit type: the base of every kit handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * Declares no methods, unlike Fabric's Kit, which makes every kit supply its identifier and
 * version.
 */
public abstract class Kit {
}
