/*
 * Declares one static native method that takes an exit mode. This class loads no library itself.
 */
package com.telsarel.mscsecure.util;

public class NativePlayerHooks {

	static public native void nativeOnPlayStop(int exitMode);  
		
}
