/*
 * Declares digest-type, secure-file-version and AES-mode constants as static native getters, so
 * each value comes from native code on each call.
 */
package com.renralia.securedata.enterprise;

class ConstantsNative
{
	// Constants
	public static native int DIGEST_MD5();
	public static native int DIGEST_SHA1();
	public static native int DIGEST_SHA224();
	public static native int DIGEST_SHA256();
	public static native int DIGEST_SHA384();
	public static native int DIGEST_SHA512();
	
	public static native int SECURE_FILE_VERSION_1();
	public static native int SECURE_FILE_VERSION_2();
	
	// Enums
	public static native int VE_IBSE_AES_EMES();
	public static native int VE_IBSE_AES_CBC();
}
