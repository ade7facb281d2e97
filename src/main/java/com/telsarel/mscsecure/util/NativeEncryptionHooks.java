/*
 * Static native calls that encrypt and decrypt strings. Loading this class loads the native
 * "blowfish" library.
 */
package com.telsarel.mscsecure.util;

public class NativeEncryptionHooks {

	static public native String nativeEncrypt(String stringToEncrypt);  

	static public native String nativeDecrypt(String stringToDecrypt);  
	
	static {
        // for encryption/decryption
		System.loadLibrary("blowfish");
    }
	
}
