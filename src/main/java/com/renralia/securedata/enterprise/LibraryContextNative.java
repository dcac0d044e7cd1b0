/*
 * Wraps one native library context behind a long handle. The constructor stores the handle
 * returned by createLibraryContext. Each public instance method forwards that handle to a private
 * native overload of the same name and returns the native result unchanged. delete frees the
 * handle and sets it to 0. Calls made after that pass 0 to the native side. The static natives and
 * the constants need no handle, only the loaded library.
 */
package com.renralia.securedata.enterprise;

/**
 * Owns the native handle of a library context, created in the constructor and freed by delete.
 * Loading this class loads the native library, so the constants below can be read from it.
 */
class LibraryContextNative
{
	static {
		// Static initialisers run in textual order, so this block must stay above the constant
		// fields; each of them calls into the library while the class is being initialised.
		System.loadLibrary("securedata");
	}

	// Constants, fetched once the library above is loaded
	public static final int DIGEST_MD5 = ConstantsNative.DIGEST_MD5();
	public static final int DIGEST_SHA1 = ConstantsNative.DIGEST_SHA1();
	public static final int DIGEST_SHA224 = ConstantsNative.DIGEST_SHA224();
	/**
	 * The DIGEST_ values are the digestType codes that getDigest passes to the native side;
	 * reading them from the library keeps the Java and native numbering in step.
	 */
	public static final int DIGEST_SHA256 = ConstantsNative.DIGEST_SHA256();
	public static final int DIGEST_SHA384 = ConstantsNative.DIGEST_SHA384();
	public static final int DIGEST_SHA512 = ConstantsNative.DIGEST_SHA512();
	/**
	 * The AES mode codes come from the library too, not from literals, for the same reason.
	 */
	public static final int VE_IBSE_AES_EMES = ConstantsNative.VE_IBSE_AES_EMES();
	public static final int VE_IBSE_AES_CBC = ConstantsNative.VE_IBSE_AES_CBC();

	// Variable to hold the pointer to the native data for this object.
	private transient long nativeCtxPtr = 0;

	/**
	 * Create a new native library context. The booleans arrive as 1 or 0.
	 * @throws VeExceptionNative
	 */
	public LibraryContextNative(String policyURL, String policyFilePath, int memoryCacheIsEnabled, String fileCachePath,
			                    String trustStorePath, int flags, String clientIdProductName, String clientIdProductVersion,
			                    String clientIdOSName, String clientIdOSVersion, String clientIdDeviceName,
			                    String clientIdDeviceVersion, String javaVersion, int shortFPEIsAllowed,
			                    int nonHardwareRNGIsAllowed, int networkTimeout, int diagSSLTrace)
			                    throws VeExceptionNative
	{
		// The native call returns the address of the new context, or throws VeExceptionNative; if
		// it throws, the constructor never completes, so no object with a dangling handle is
		// returned.
		nativeCtxPtr = createLibraryContext(policyURL, policyFilePath, memoryCacheIsEnabled, fileCachePath, trustStorePath,
				                            flags, clientIdProductName, clientIdProductVersion, clientIdOSName,
				                            clientIdOSVersion, clientIdDeviceName, clientIdDeviceVersion, javaVersion,
				                            shortFPEIsAllowed, nonHardwareRNGIsAllowed, networkTimeout, diagSSLTrace);
	}

	/**
	 * Package-private so other wrappers in the package can hand this context to their own native
	 * calls.
	 */
	long getNativePtr()
	{
		return nativeCtxPtr;
	}

	/**
	 * After this the handle is 0, so any later call passes 0 to the native side.
	 */
	public void delete()
	{
		// The handle is cleared after the destroy call so that a freed address is never passed to
		// a later native call.
		destroyLibraryContext(nativeCtxPtr);
		nativeCtxPtr = 0;
	}

	public void initSST(String tableFilePath, String tableFileSharedSecret) throws VeExceptionNative
	{
		// Overload resolution picks the private native with the long first parameter, which is how
		// each public method below reaches its native counterpart.
		initSST(nativeCtxPtr, tableFilePath, tableFileSharedSecret);
	}

	public String getLastError() throws VeExceptionNative
	{
		return getLastError(nativeCtxPtr);
	}

	public byte[] getDigest(int digestType, byte[] in) throws VeExceptionNative
	{
		return getDigest(nativeCtxPtr, digestType, in);
	}

	public String getPolicyXML() throws VeExceptionNative
	{
		return getPolicyXML(nativeCtxPtr);
	}

	/**
	 * addNewlineChars chooses whether the encoded text is broken into lines; the decoder is given
	 * the same flag.
	 */
	public String base64Encode(byte[] in, boolean addNewlineChars) throws VeExceptionNative
	{
		return base64Encode(nativeCtxPtr, in, addNewlineChars);
	}

	public byte[] base64Decode(String in, boolean addNewlineChars) throws VeExceptionNative
	{
		return base64Decode(nativeCtxPtr, in, addNewlineChars);
	}

	/**
	 * The seven strings go across in this order, and the native signature must keep that order.
	 */
	public void keyWarmerAddFPE(String format, String identity, String sharedSecret, String username, String password,
			                    String clientCertificatePath, String clientCertificatePassword) throws VeExceptionNative
	{
		keyWarmerAddFPE(nativeCtxPtr, format, identity, sharedSecret, username, password, clientCertificatePath,
				        clientCertificatePassword);
	}

	public void keyWarmerStart() throws VeExceptionNative
	{
		keyWarmerStart(nativeCtxPtr);
	}

	public String getPolicyFallThroughDistrictDomainName() throws VeExceptionNative
	{
		return getPolicyFallThroughDistrictDomainName(nativeCtxPtr);
	}

	public void reloadClientPolicy() throws VeExceptionNative
	{
		reloadClientPolicy(nativeCtxPtr);
	}

	/**
	 * These statics need no context handle, but they still need the library, which loading this
	 * class has already loaded.
	 */
	public static native String getVersion();
	public static native int getVersionNumber();
	public static native void disableKeyReAuthentication();

	/**
	 * An instance method although it takes no handle; every flag crosses as an int of 1 or 0.
	 */
	private native long createLibraryContext(String policyURL, String policyFilePath, int memoryCacheIsEnabled,
			                                 String fileCachePath, String trustStorePath, int flags,
			                                 String clientIdProductName, String clientIdProductVersion,
			                                 String clientIdOSName, String clientIdOSVersion, String clientIdDeviceName,
			                                 String clientIdDeviceVersion, String javaVersion, int shortFPEIsAllowed,
			                                 int nonHardwareRNGIsAllowed, int networkTimeout, int diagSSLTrace);
	/**
	 * Each private native takes the context address as its first argument.
	 */
	private native void destroyLibraryContext(long libraryPtr);
	private native void initSST(long libraryPtr, String tableFilePath, String tableFileSharedSecret);
	private native String getLastError(long libraryPtr);
	private native byte[] getDigest(long libraryPtr, int digestType, byte[] in);
	private native String getPolicyXML(long libraryPtr);
	private native String base64Encode(long libraryPtr, byte[] in, boolean addNewlineChars);
	private native byte[] base64Decode(long libraryPtr, String in, boolean addNewlineChars);
	private native void keyWarmerAddFPE(long libraryPtr, String format, String identity, String sharedSecret,
			                            String username, String password, String clientCertificatePath,
			                            String clientCertificatePassword);
	private native void keyWarmerStart(long libraryPtr);
	private native String getPolicyFallThroughDistrictDomainName(long libraryPtr);
	private native void reloadClientPolicy(long libraryPtr);
}
