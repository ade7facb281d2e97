/*
 * A mutable holder for the current connection's mode, user text, network type, name and Android
 * network type code. It starts in the no-connection state.
 */
package com.telsarel.mscsecure.util;

// Holds the connection mode as well as any descriptive text used to
// inform the user about connection status/mode
//
public final class ConnectionInfo
{
	public ConnectionMode mode = ConnectionMode.NONE;
	public String text = "";
	// Same value as mode; both names are read.
	public ConnectionMode connectionMode = ConnectionMode.NONE;
	// "WiFi", "Cell" or "None"
	public String networkType = "None";
	// The Wi-Fi SSID, or the type name of another network
	public String name = "";
	// ConnectivityManager.TYPE_*, -1 with no network
	public int type = -1;
}
