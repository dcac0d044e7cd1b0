package com.renralia.securedata.enterprise;

/**
 * Each instance owns one native handle, created in the constructor. The handle lives until delete
 * is called, and only the pool calls delete.
 */
class AESNative
{	 
	// Variable to hold the pointer to the native data for this object.
	private transient long nativeAesPtr = 0;
	
	/**
	 * Create a new native object.
	 * @param library Library context to associate with this instance.
	 * @param mode The access type for this object.
	 * @param algorithm The AES algorithm to use for system internal operations.
	 * @param identity An optional identity to be used when protecting.
	 * @param sharedSecret The shared secret to authenticate with.
	 * @param username The username to authenticate with.
	 * @param password The password to authenticate with.
	 * @param clientCertificatePath The resource path to the client certificate.
	 * @param clientCertificatePassword The password for the client certificate.
	 * @throws VeExceptionNative
	 */
	public AESNative(LibraryContextNative library, final int mode, final long algorithm, final String identity, 
			         final String sharedSecret, final String username, final String password,
			         final String clientCertificatePath, final String clientCertificatePassword)
			         throws VeExceptionNative
	{
		// If createAES throws, no object is returned, so no handle is left to free.
		nativeAesPtr = createAES(library.getNativePtr(), mode, algorithm, identity, sharedSecret, username, password,
			                       clientCertificatePath, clientCertificatePassword);
	}
	
	/**
	 * After this the handle is 0, so a second delete, or any later call, passes 0 to the native
	 * side.
	 */
	public void delete()
	{
		// Call the Native library to handle this request
		destroyAES(nativeAesPtr);
		
		// Remove the reference to the native data 
		nativeAesPtr = 0;
	}
	
	public byte[] protect(final byte[] plaintext) throws VeExceptionNative
	{	
		// Call the Native library to handle this request
		return protect(nativeAesPtr, plaintext);
	}
	
	public byte[] access(final byte[] ciphertext) throws VeExceptionNative
	{
		// Call the Native library to handle this request
		return access(nativeAesPtr, ciphertext);
	}
	
	public String getEmbeddedIdentity(final byte[] ciphertext) throws VeExceptionNative
	{
		// Call the Native library to handle this request
		return getEmbeddedIdentity(nativeAesPtr, ciphertext);
	}

	
	/**
	 * The mode is 1 for protect and 0 for access, as passed by the pool. The returned value is the
	 * handle that every other native method takes.
	 */
	private native long createAES(long libraryPtr, int mode, long algorithm, String identity, String sharedSecret, String username, 
			                      String password, String clientCertificatePath, String clientCertificatePassword);
	private native long createPre4AESWithIV(long libraryPtr, int mode, long algorithm, byte[] iv, String identity, String username, 
			                                String password);

	private native void destroyAES(long AESPtr);
	private native byte[] protect(long AESPtr, byte[] plaintext);
	private native byte[] access(long AESPtr, byte[] ciphertext);
	private native String getEmbeddedIdentity(long AESPtr, byte[] ciphertext);
}
