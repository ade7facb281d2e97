package com.telsarel.mscsecure.util;

// Holds the connection mode as well as any descriptive text used to
// inform the user about connection status/mode
//
public final class ConnectionInfo
{
	public ConnectionMode mode = ConnectionMode.NONE;
	public String text = "";
}
