package com.renralia.securedata.enterprise;

import java.util.Stack;

/** AES Crypto Operations
 * - Use the AES.Builder to create an instance of AES.
 * - User the AES.protect() methods are used to protect data.
 * - User the AES.access() methods are used to access (unprotect) data.
 */
public class AES extends CryptoOp
{
	/**
	 * The credential setters are overridden only to return AES.Builder, so calls can be chained
	 * with setEMES or setCBC.
	 */
	public static class Builder extends CryptoOp.Builder
	{
		/**
		 * The mode stays EMES unless setCBC is called.
		 */
		private long algorithm = LibraryContextNative.VE_IBSE_AES_EMES;
		
		/**
		 * Parameter constructor of the AES.Builder class.
		 * @param library A reference to a library context object.  The LibraryContext.Builder() will 
		 * be needed to create the library context object.
		 * @throws VeException Declared by the base class constructor.
		 */
		Builder(LibraryContext library) throws VeException 
		{
			super(library);
		}
		
		public Builder(Builder builder)
		{
			super(builder);
			algorithm = builder.algorithm;
		}
		
		/**
		 * Method to perform a deep clone of this object.
		 * @return A reference to a deep clone of this object.
		 */
		@Override
		protected Object clone() {
			// This copies the algorithm as well as the base fields. The AES constructor builds
			// from a clone, so later changes to this builder leave an existing AES unchanged.
			return new Builder(this);
		}
		
		/**
		 * Method to set a Shared Secret credential to use for authentication.
		 * 
		 * @param sharedSecret The shared secret to use for authentication.
		 * @throws VeException	Thrown if a problem was encountered while parsing the input data.
		 */
		@Override public Builder setSharedSecret(String sharedSecret) throws VeException
		{
			// Call the base class implementation
			return (Builder) super.setSharedSecret(sharedSecret);
		}
		
		/**
		 * Method to set a Username and password credential pair to use for authentication.
		 * 
		 * @param username The username to use for authentication.
		 * @param password The password to use for authentication.
		 * @throws VeException	Thrown if a problem was encountered while parsing the input data.
		 */
		@Override public Builder setUsernamePassword(String username, String password) throws VeException
		{
			// Call the base class implementation
			return (Builder) super.setUsernamePassword(username, password);
		}
		
		/**
		 * Method to set a Client certificate and password to use for authentication.
		 * 
		 * @param clientCertificatePath The path to the client certificate for the access object.
		 * @param clientCertificatePassword The password for the client certificate.
		 * @throws VeException	Thrown if a problem was encountered while parsing the input data.
		 */
		@Override public Builder setClientCertificate(String clientCertificatePath, String clientCertificatePassword) throws VeException
		{
			// Call the base class implementation
			return (Builder) super.setClientCertificate(clientCertificatePath, clientCertificatePassword);
		}
		
		@Override public Builder setIdentity(String identity) throws VeException
		{
			// Call the base class implementation
			return (Builder) super.setIdentity(identity);
		}
		
		/**
		 * Method to apply EMES mode.
		 * @return Returns a reference to this object.
		 * @throws VeException Indicates an error occurred while using a value of an invalid type.
		 */
		public Builder setEMES() throws VeException
		{
			algorithm = LibraryContextNative.VE_IBSE_AES_EMES;
			return this;
		}
		
		/**
		 * Method to apply Cipher Block Chaining (CBC) mode.
		 * @return Returns a reference to this object.
		 * @throws VeException Indicates an error occurred while using a value of an invalid type.
		 */
		public Builder setCBC() throws VeException
		{
			algorithm = LibraryContextNative.VE_IBSE_AES_CBC;
			return this;
		}

		private String getAlgorithmAsString()
		{
			if (algorithm == LibraryContextNative.VE_IBSE_AES_EMES) {
				return "VE_IBSE_AES_EMES";
			}
			else if (algorithm == LibraryContextNative.VE_IBSE_AES_CBC) {
				return "VE_IBSE_AES_CBC";
			}
			else {
				// Only EMES and CBC can be assigned through this builder, so any other value lands
				// here and throws.
				throw new RuntimeException("Logic Error");
			}
		}
		
		/**
		 * Method to convert the contents of this object to a string format.
		 * @return The contents of this object represented in a string format.
		 */
		@Override public String toString() 
		{
			// Get the super class's contents
			StringBuilder result = new StringBuilder();
			result.append(super.toString());
			
			// Format this object's contents
			result.append("algorithm    = ").append(getAlgorithmAsString()).append("\n");
			
			// Return the newly formatted contents
			return result.toString();
		}
		
		/**
		 * This method initializes a new AES object with the given parameters.
		 * @return The setup AES object.
		 * @throws VeException Indicates an error occurred while using a value of an invalid type.
		 * 
		 */
		public AES build() throws VeException
		{
			// Perform some validation
			validate();
			
			// Create and return the newly create AES object
			return new AES(this);
		}
		
		/**
		 * This method validates the data within this object for correctness.
		 * @throws VeException
		 */
		@Override void validate() throws VeException
		{
			// Perform generic validation on the parent class fields.
			super.validate();
		}
		
		/**
		 * The libraries are compared by their builders, not by reference. A non-Builder argument
		 * fails the cast, and the caught ClassCastException yields false.
		 */
		@Override public boolean equals(Object obj)
		{
			if (obj == null) {
				return false;
			}
			
			try {
				Builder other = (Builder)obj;

				boolean isEqual = this.algorithm == other.algorithm &&
						          Util.isEqual(this.identity, other.identity) &&
						          Util.isEqual(this.sharedSecret, other.sharedSecret) &&
						          Util.isEqual(this.username, other.username) &&
						          Util.isEqual(this.password, other.password) &&
						          Util.isEqual(this.clientCertificatePath, other.clientCertificatePath) &&
						          Util.isEqual(this.clientCertificatePassword, other.clientCertificatePassword) &&
						          this.library.getBuilder().equals(other.library.getBuilder());
				
				return isEqual;
			}
			catch (ClassCastException e) {
				return false;
			}
		}
		
		/**
		 * This uses the same fields as equals, so equal builders hash alike. Each step multiplies
		 * the running value by 33 and adds the next field's hash, and int overflow wraps silently.
		 */
		@Override public int hashCode()
		{
			int result = library.getBuilder().hashCode();
			result = 33 * result + (sharedSecret == null ? 0 : sharedSecret.hashCode());
			result = 33 * result + (username == null ? 0 : username.hashCode());
			result = 33 * result + (password == null ? 0 : password.hashCode());
			result = 33 * result + (clientCertificatePath == null ? 0 : clientCertificatePath.hashCode());
			result = 33 * result + (clientCertificatePassword == null ? 0 : clientCertificatePassword.hashCode());
			result = 33 * result + (identity == null ? 0 : identity.hashCode());
			result = 33 * result + (int)algorithm; // Loss of precision is acceptable, the algorithm is a fixed constant.
			
			return result;
		}
	}
	
	// Pool of AESNative objects, so that clients of the AES class don't have to manage
	// a pool of AES objects themselves.
	class Pool
	{
		/**
		 * Protect and access objects are kept in separate stacks because each native object is
		 * created in one mode only. All methods synchronize on the pool, so one AES can serve
		 * several threads. Each native object has one user between acquire and release.
		 */
		private Stack<AESNative> protectStack = new Stack<AESNative>();
		private Stack<AESNative> accessStack = new Stack<AESNative>();
		private Builder builder = null;
		
		// Don't allow more than a max number of instances to ensure the pool does not leak.
		private final static int hardInstanceLimit = 1000;
		
		/**
		 * These count objects created and not yet destroyed, including those currently lent out.
		 * The limit of 1000 applies to this count, not to the stack size.
		 */
		private int totalProtectInstances = 0;
		private int totalAccessInstances = 0;
		
		Pool(Builder builder)
		{
			this.builder = builder;
		}
		
		/**
		 * A native failure is rewrapped as a VeException whose message names the mode.
		 */
		private AESNative createAESNative(boolean isProtect) throws VeException
		{
			try
			{
				// Mode: 1 for protection, 0 for access
				return new AESNative(builder.library.getNativeContext(), 
						             isProtect ? 1 : 0, 
						            builder.algorithm,
						            builder.identity,
						            builder.sharedSecret, 
						            builder.username, 
						            builder.password,
						            builder.clientCertificatePath,
						            builder.clientCertificatePassword);
			}
			catch (VeExceptionNative ex)
			{
				String errorMsg = isProtect ? "Failed to create new shared object for AES protection operations." :
					                          "Failed to create new shared object for AES access operations.";
				
				throw new VeException(errorMsg, ex, null);
			}
		}
		
		/**
		 * The most recently released object is reused first. A new one is created only when the
		 * stack is empty and fewer than 1000 are live.
		 */
		synchronized AESNative acquireProtect() throws VeException
		{
			// If the stack is empty, create a new AESNative object
			if (protectStack.empty())
			{
				// Ensure we don't exceed our hard limit. This should help against leaks/overuse.
				if (totalProtectInstances >= hardInstanceLimit)
				{
					throw new VeException("Shared objects used for AES protection operations exceeded limit of " + hardInstanceLimit + ".");
				}
				
				AESNative aesNative = createAESNative(true);
				totalProtectInstances++;
				return aesNative;
			}
			
			// Return an object from the pool
			return protectStack.pop();
		}
		
		/**
		 * This works like acquireProtect, but with its own stack and its own count.
		 */
		synchronized AESNative acquireAccess() throws VeException
		{
			// If the stack is empty, create a new AESNative object
			if (accessStack.empty())
			{
				// Ensure we don't exceed our hard limit. This should help against leaks/overuse.
				if (totalAccessInstances >= hardInstanceLimit)
				{
					throw new VeException("Shared objects used for AES access operations exceeded limit of " + hardInstanceLimit + ".");
				}

				AESNative aesNative = createAESNative(false);
				totalAccessInstances++;
				return aesNative;
			}
			
			// Return an object from the pool
			return accessStack.pop();
		}
		
		/**
		 * A null argument is ignored, which happens when protect returned or threw before
		 * acquiring. With destroy set, the native object is freed and the count drops, so a
		 * replacement can be created later.
		 */
		synchronized void releaseProtect(AESNative aesNative, boolean destroy)
		{
			if (aesNative != null)
			{
				// If an exception occurred on this object, we should perform proper cleanup
				// and not reuse it.
				if (destroy)
				{
					aesNative.delete();
					totalProtectInstances--;
				}
				else
				{
					protectStack.push(aesNative);
				}
			}
		}
		
		synchronized void releaseAccess(AESNative aesNative, boolean destroy)
		{
			if (aesNative != null) 
			{
				// If an exception occurred on this object, we should perform proper cleanup
				// and not reuse it.
				if (destroy)
				{
					aesNative.delete();
					totalAccessInstances--;
				}
				else
				{
					accessStack.push(aesNative);
				}
			}
		}
		
		/**
		 * This frees every native object held in either stack.
		 */
		synchronized void delete()
		{
			while (!protectStack.empty())
			{
				protectStack.pop().delete();
			}

			while (!accessStack.empty())
			{
				accessStack.pop().delete();
			}
		}
	}
	
	// Retain a pointer to the 'shared object' so that we can release it later
	private Pool pool;
	
	/**
	 * Delete the AES object. 	 
	 * <p>Calling this method is required for object cleanup.</p>
	 */
	public void delete() {
		if (pool  != null) {
			pool.delete();
		}
	}
	
	/**
	 * Internal method to get the builder for this object with the actual type.
	 * @return The builder object for this object.
	 */
	private Builder getBuilder() {
		return (Builder)builder;	
	}
	
	/**
	 * Don't allow direct construction of this class. Use a Builder to create an object of this type instead.
	 * @param builder Used to build this object.
	 * @throws VeException Indicates a problem occurred during the initialization phase of the method.
	 */
	private AES(Builder builder) throws VeException{
		// The pool creates native objects lazily, so none exist until the first call that needs
		// one.
		super(builder);
		pool = new Pool(getBuilder());
	}
		
	/**
	 * This method will protect the given plaintext using the identity, the Voltage Key Server, and a shared secret.
	 * @param plaintext The plaintext to be protected. Null is not allowed, but 0 length byte array is allowed.
	 * @throws VeException When an exception occurs or call was not successful.
	 * @return The ciphertext result of the operation.
	 */
	public byte[] protect(byte[] plaintext) throws VeException
	{
		AESNative aesNative	= null;
		// This is set only for native failures. The finally block then destroys the native object
		// instead of returning it to the pool.
		boolean exception 	= false;
		
		try
		{		
			// Do value checks
			if (plaintext == null) {
				throw new VeException("Parameter value cannot be null: plaintext");
			}
			
			// An empty array is returned as the same instance, without touching the pool or the
			// native library.
			if (plaintext.length == 0) {
				return plaintext;
			}
			
			aesNative = pool.acquireProtect();
 			return aesNative.protect(plaintext);
		}
		catch (VeExceptionNative verExcep) {
			exception = true;
			throw new VeException(null, verExcep, null);
		}
		finally
		{
			// Release the AES object back into the pool. 
			pool.releaseProtect(aesNative, exception);
		}
	}
	
	/**
	 * This method will access the ciphertext using the identity, the Voltage Key Server, and a shared secret.
	 * The shared secret is a text string secret that was specified when the access object was created.
	 * @param ciphertext The ciphertext returned from protect for this field to decrypt and return. The ciphertext byte array
	 * cannot be null but can be 0 length. If the given byte array length is 0, it will be returned as is.
	 * @throws VeException When an exception occurs or call was not successful.
	 * @return The plaintext result of the operation.
	 */
	public byte[] access(byte[] ciphertext) throws VeException
	{
		AESNative aesNative 	= null;
		boolean exception 		= false;
		
		try
		{		
			// Do value checks
			if (ciphertext == null) {
				throw new VeException("Parameter value cannot be null: ciphertext");
			}
			
			// An empty array is returned as the same instance, without acquiring a native object.
			if (ciphertext.length == 0) {
				return ciphertext;
			}
			
			aesNative = pool.acquireAccess();
			return aesNative.access(ciphertext);
		}
		catch (VeExceptionNative verExcep) {
			exception = true;
			throw new VeException(null, verExcep, null);
		}
		finally
		{
			// Release the AES object back into the pool. 
			pool.releaseAccess(aesNative, exception);
		} 
	}
	
	/**
	 * Gets a string representation of the embedded identity in a given ciphertext.
	 * @param ciphertext The ciphertext to get identity information from.
	 * @return Returns the string representation of the embedded identity in the given ciphertext.
	 * @throws VeException A valid ciphertext must be given.
	 */
	protected String getEmbeddedIdentity(byte[] ciphertext) throws VeException
	{
		AESNative aesNative 	= null;
		boolean exception 		= false;
		
		try
		{		
			// Perform value checks
			if (ciphertext == null) {
				throw new VeException("Parameter value cannot be null: ciphertext");
			}
			
			// Unlike access, an empty ciphertext is rejected here rather than returned.
			if (ciphertext.length == 0) {
				throw new VeException("Parameter value cannot be null: ciphertext");
			}
			
			// Identity extraction draws from the access pool, so it shares the access limit and
			// objects with access.
			aesNative = pool.acquireAccess();
			return aesNative.getEmbeddedIdentity(ciphertext);
		}
		catch (VeExceptionNative verExcep) {
			exception = true;
			throw new VeException(null, verExcep, null);
		}
		finally
		{
			// Release the AES object back into the pool. 
			pool.releaseAccess(aesNative, exception);
		} 
	}	
	
	/**
	 * Prints the contents of the object.
	 * @return The contents of the object.
	 */
	@Override public String toString() 
	{
		// Format the output
		return builder.toString();
	}
}
