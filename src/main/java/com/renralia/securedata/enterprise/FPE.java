package com.renralia.securedata.enterprise;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * An instance of an FPE operation.
 * 
 */
public class FPE extends CryptoOp {
	
	public static class Builder extends CryptoOp.Builder {
		/**
		 * Build a new FPE object instance from this builder.
		 * 
		 * @return FPE object
		 * @throws VeException If failed to build FPE object
		 */
		public FPE build() throws VeException {
			// Validation runs before the FPE is built, so a missing format fails here rather than
			// when the first native object is created.
			validate();
			return new FPE(this);
		}

		String format;
		boolean allowNetEmpty = true;

		/**
		 * The format may be left null at construction and set later, but it must be set before
		 * build. An empty format cannot arrive through the constructor or setFormat, so it is
		 * treated as a logic error.
		 */
		@Override
		void validate() throws VeException
		{
				super.validate();
				if (Util.isNull(format))
					throw new VeException("Failed to set an FPE format before calling the method FPE.Builder.build.");
				if (Util.isEmpty(format))
					throw new VeLogicError();
		}

		
		/**
		 * A null format is allowed here so it can be supplied later with setFormat. An empty one
		 * is rejected at once.
		 */
		Builder(LibraryContext library, String format) throws VeException {
			super(library);
			if (format != null && Util.isEmpty(format))
				throw new VeLogicError();
			this.format = format;
		}

		/**
		 * FPE.Builder copy constructor.
		 * 
		 * @param that The builder to be copied.
		 */
		public Builder(Builder that) {
			super(that);
			this.format = that.format;
			this.allowNetEmpty = that.allowNetEmpty;
		}

		/**
		 * Returns a new builder made with the copy constructor, which carries over the format and
		 * allowNetEmpty along with the base settings.
		 */
		protected Object clone() {
			return new Builder(this);
		}
		
		/**
		 * Use the specified format on the builder.
		 * 
		 * @param formatName Format name
		 * @return The builder on which this method is called
		 */
		public Builder setFormat(String formatName) throws VeException {
			Util.ensureNotNullOrEmpty(formatName, "format");
			this.format = formatName;
			return this;
		}

		/**
		 * Set allowNetEmpty on the builder.
		 * 
		 * @param allow True to enable allowNetEmpty, false to disable
		 * @return The builder on which this method is called
		 * @throws VeException
		 */
		public Builder allowNetEmpty(boolean allow) throws VeException {
			this.allowNetEmpty = allow;
			return this;
		}
		
		/**
		 * Use the specified shared secret on the builder.
		 * 
		 * @param sharedSecret Shared secret
		 * @return The builder on which this method is called
		 * @throws VeException 
		 */
		public Builder setSharedSecret(String sharedSecret) throws VeException {
			return (Builder) super.setSharedSecret(sharedSecret);
		}

		/**
		 * Use the specified username and password on the builder.
		 * 
		 * @param username Username
		 * @param password Password
		 * @return The builder on which this method is called
		 * @throws VeException 
		 */
		public Builder setUsernamePassword(String username, String password) throws VeException {
			return (Builder) super.setUsernamePassword(username, password);
		}

		/**
		 * Use the specified client certificate on the builder.
		 * 
		 * @param certificatePath A client certificate and private key in PKCS12 format (.p12) certificate 
		 * @param password Password
		 * @return The builder on which this method is called
		 * @throws VeException 
		 */
		public Builder setClientCertificate(String certificatePath, String password) throws VeException {
			return (Builder) super.setClientCertificate(certificatePath, password);
		}
		
		public Builder setAuthenticationToken(String authenticationToken) throws VeException {
			return (Builder) super.setAuthenticationToken(authenticationToken);
		}
		
		@Override
		protected Builder setSSTSharedSecret(String sstSharedSecret)
				throws VeException {
			return (Builder) super.setSSTSharedSecret(sstSharedSecret);
		}

		@Override
		protected Builder setSSTMuxKeySharedSecret(
				String sstMuxKeySharedSecret) throws VeException {
			return (Builder) super.setSSTMuxKeySharedSecret(sstMuxKeySharedSecret);
		}
		
		/**
		 * Use the specified identity string on the builder.
		 * 
		 * @param identity Identity string
		 * @return The builder on which this method is called
		 * @throws VeException 
		 */
		public Builder setIdentity(String identity) throws VeException {
			return (Builder) super.setIdentity(identity);
		}

		/**
		 * Return a string that describes this object.
		 * 
		 * @return String description
		 */
		public String toString() {
			StringBuilder sb;
			sb = new StringBuilder();
			sb.append(super.toString());
			sb.append("format       = ");
			sb.append(format);
			sb.append("\n");
			return sb.toString();
		}
		
		/**
		 * Compare this builder to another for all settings.
		 *  
		 * @param that The object to compare against
		 * @return True if objects are equal
		 */
		@Override
		public boolean equals(Object that) {
			if (that == null)
				return false;
			
			// Any object that is not an FPE.Builder yields false through the caught
			// ClassCastException. The library builders are compared too, so equal FPE settings on
			// different library settings are not equal.
			try {
				Builder thatFpeBuilder = (Builder) that;
			
				return Util.isEqual(this.format,                thatFpeBuilder.format)
				    && (this.allowNetEmpty == thatFpeBuilder.allowNetEmpty)
				       && Util.isEqual(this.identity, thatFpeBuilder.identity)
				       && Util.isEqual(this.sharedSecret, thatFpeBuilder.sharedSecret)
				       && Util.isEqual(this.username, thatFpeBuilder.username)
				       && Util.isEqual(this.password, thatFpeBuilder.password)
				       && Util.isEqual(this.clientCertificatePath, thatFpeBuilder.clientCertificatePath)
				       && Util.isEqual(this.clientCertificatePassword, thatFpeBuilder.clientCertificatePassword)
				       && Util.isEqual(this.authenticationToken, thatFpeBuilder.authenticationToken)
				       && Util.isEqual(this.sstSharedSecret, thatFpeBuilder.sstSharedSecret)
				       && Util.isEqual(this.sstMuxKeySharedSecret, thatFpeBuilder.sstMuxKeySharedSecret)
				       && library.getBuilder().equals(thatFpeBuilder.library.getBuilder());
			} catch (ClassCastException e) {
				return false;
			}
		}
		
		@Override
		public int hashCode() {
			// Each field is folded in as h * 33 + its hash, with null counting as 0. For example,
			// h = 2 followed by a field hash of 5 gives 2 * 33 + 5 = 71.
			int h = library.getBuilder().hashCode();
			h = h * 33 + (sharedSecret == null ? 0 : sharedSecret.hashCode());
			h = h * 33 + (username == null ? 0 : username.hashCode());
			h = h * 33 + (password == null ? 0 : password.hashCode());
			h = h * 33 + (clientCertificatePath == null ? 0 : clientCertificatePath.hashCode());
			h = h * 33 + (clientCertificatePassword == null ? 0 : clientCertificatePassword.hashCode());
			h = h * 33 + (authenticationToken == null ? 0 : authenticationToken.hashCode());
			h = h * 33 + (sstSharedSecret == null ? 0 : sstSharedSecret.hashCode());
			h = h * 33 + (sstMuxKeySharedSecret == null ? 0 : sstMuxKeySharedSecret.hashCode());
			h = h * 33 + (identity == null ? 0 : identity.hashCode());
    		h = h * 33 + (format == null ? 0 : format.hashCode());
			h = h * 33 + (allowNetEmpty ? 1 : 0);
			return h;
		}
	}
	
	/** Pool of native FPE objects used for protect and access operations. */
	
	class Pool {
		// Object pools.  Must be synchronized in getters when accessed.
		private Stack <FPENative> protectStack = new Stack<FPENative>();
		private Stack <FPENative> accessStack = new Stack<FPENative>();
		private Builder fpeBuilder = null;
		// Thread ok single shot object:
		private volatile FPENative singletonProtect = null;
		private volatile FPENative singletonAccess = null;
		// Maximum instances of objects that can be created:
		private final static int hardInstanceLimit = 1000;

		private int totalProtectInstances = 0;
		private int totalAccessInstances = 0;
		
		
		Pool (Builder fpeBuilder) {
			this.fpeBuilder = fpeBuilder;
		}
		
		/**
		 * Only idle objects on the stacks are updated here. Objects checked out at this moment get
		 * the new token when they are released and authTokenChangeRequired reports the change. The
		 * token is also stored on the builder, so objects created later start with it. A null
		 * builder token means another authentication method was chosen, so switching to a token is
		 * refused.
		 */
		synchronized void setAuthenticationToken(String authenticationToken) throws VeException {
			try {
				if (fpeBuilder.authenticationToken == null)
					throw new VeException("Failed set the Kerberos authentication token because this FPE object was built using a different authentication method.");
	
				fpeBuilder.authenticationToken = authenticationToken;
				
				for (FPENative fpen : protectStack) {
					fpen.setAuthenticationToken(authenticationToken);
				}
	
				for (FPENative fpen : accessStack) {
					fpen.setAuthenticationToken(authenticationToken);
				}
			}
	        catch (VeExceptionNative ven) {
	            throw new VeException("Failed to set Kerberos authentication token for an existing FPE object.", ven, null);
	        }
		}
		
		/**
		 * The boolean settings reach the native constructor as 1 or 0. The format is trimmed, so
		 * surrounding whitespace is not passed on.
		 */
		private FPENative createFPENative(boolean isProtect) throws VeException {
			try {
				return new FPENative(
						fpeBuilder.library.getNativeContext(),
						isProtect ? 1 : 0,
				        fpeBuilder.allowNetEmpty ? 1 : 0, 
						fpeBuilder.format.trim(), 
						fpeBuilder.identity,
						fpeBuilder.sharedSecret,
						fpeBuilder.username, 
						fpeBuilder.password,
						fpeBuilder.clientCertificatePath, 
						fpeBuilder.clientCertificatePassword,
						fpeBuilder.authenticationToken,
						fpeBuilder.sstSharedSecret,
						fpeBuilder.sstMuxKeySharedSecret);
			}
	        catch (VeExceptionNative ven) {
	            String s = isProtect ? "Failed to create new shared object for FPE " +
	            		"protection operations." : "Failed to create new shared " +
	            						"object for FPE access operations.";
	            throw new VeException(s, ven, null);
	        }
			
		}

		/**
		 * With disableFpeRecycle set, all callers share one lazily created native object per kind,
		 * and releasing it does nothing. Otherwise each caller gets an object of its own from the
		 * stack and must hand it back through releaseProtect, normally in a finally block.
		 */
		FPENative acquireProtect() throws VeException { 
			FPENative fpen = null;
			if (LibraryContext.disableFpeRecycle) {
				fpen = acquireThreadSafeProtect();
			} else {
				fpen = __acquireProtect();
			}
			return fpen;
		}

		FPENative acquireAccess() throws VeException {
			FPENative fpen = null;
			if (LibraryContext.disableFpeRecycle) {
				fpen = acquireThreadSafeAccess();
			} else {
				fpen = __acquireAccess();
			}
			return fpen;
		}

		/**
		 * This uses the library's native context pointer directly, so no pooled object is acquired
		 * or released.
		 */
		synchronized void downloadSymmetricKey() throws VeException {
			try {
				
				long ptr = fpeBuilder.library.getNativeContext().getNativePtr();
				
				FPENative.downloadSymmetricKey(
						ptr,
						fpeBuilder.format,
						fpeBuilder.identity,
						fpeBuilder.sharedSecret,
						fpeBuilder.username, 
						fpeBuilder.password,
						fpeBuilder.clientCertificatePath, 
						fpeBuilder.clientCertificatePassword,
						fpeBuilder.authenticationToken,
						fpeBuilder.sstSharedSecret	
				);
			}
	        catch (VeExceptionNative ven) {
	            throw new VeException("Failed to download symmetric key.", ven, null);
	        }
		}
		
		FPENative acquireThreadSafeProtect() throws VeException {
			if (singletonProtect == null) {
				synchronized (this) {
					if (singletonProtect == null) {
						singletonProtect = createFPENative(true);
					}
				}
			}
			return singletonProtect;
		}

		FPENative acquireThreadSafeAccess() throws VeException {
			if (singletonAccess == null) {
				synchronized (this) {
					if (singletonAccess == null) {
						singletonAccess = createFPENative(false);
					}
				}
			}
			return singletonAccess;
		}

		/**
		 * totalProtectInstances counts every object this pool creates for protect, while reuse
		 * from the stack is not counted. A new object is made only when the stack is empty. The
		 * count rises only after createFPENative succeeds, so a failed creation does not use up
		 * the limit. Once 1000 have been created, a further creation attempt throws.
		 */
		synchronized FPENative __acquireProtect() throws VeException {
			FPENative fpen = null;
			if (protectStack.empty()) {
				if (totalProtectInstances >= hardInstanceLimit) {
					String s = "Shared objects used for FPE protection " +
							"operations exceeded limit of " + hardInstanceLimit + ".";
					throw new VeException(s);
				}

				fpen = createFPENative(true);

				this.totalProtectInstances++;
			} else {
				fpen = protectStack.pop();
			}
			return fpen;
		}

		/**
		 * This mirrors __acquireProtect, with its own stack, counter and limit of 1000 for access
		 * objects.
		 */
		synchronized FPENative __acquireAccess() throws VeException {
			FPENative fpen = null;
			if (accessStack.empty()) {
				if (totalAccessInstances >= hardInstanceLimit) {
					String s = "Shared objects used for FPE access " + 
							"operations exceeded limit of " + hardInstanceLimit	+ ".";
					throw new VeException(s);
				}

				fpen = createFPENative(false);

				this.totalAccessInstances++;
			} else {
				fpen = accessStack.pop();
			}
			return fpen;
		}

		void releaseProtect(FPENative fpen) throws VeException {
			if (!LibraryContext.disableFpeRecycle) {
				__releaseProtect(fpen);
			}
		}

		void releaseAccess(FPENative fpen) throws VeException {
			if (!LibraryContext.disableFpeRecycle) {
				__releaseAccess(fpen);
			}
		}

		
		/**
		 * Objects handed out before a token change still carry the old token, so they are updated
		 * here as they come back. This keeps every object on the stack on the builder's current
		 * token. If the update fails, the object is deleted instead of pushed, so it is never
		 * handed out again.
		 */
		synchronized void __releaseProtect(FPENative fpen) throws VeException {
	        if (fpen != null) {
	            try {
	                // If this shared object was built with an authentication token, check if the token has changed
	                // If so, change the authentication token on the shared object
	                if (fpen.authTokenChangeRequired(fpeBuilder.authenticationToken)) {
	                    fpen.setAuthenticationToken(fpeBuilder.authenticationToken);
	                }
	                protectStack.push(fpen);
	            }
	            catch (VeExceptionNative ven) {
	                fpen.delete();
	                throw new VeException("Failed set the Kerberos authentication token because this FPE object was built using a different authentication method.", ven);
	            }
	        }
		}

		/**
		 * This mirrors __releaseProtect for the access stack. An object whose token cannot be
		 * updated is deleted rather than returned for reuse.
		 */
		synchronized void __releaseAccess(FPENative fpen) throws VeException {
	        if (fpen != null) {
	            try {
	                // If this shared object was built with an authentication token, check if the token has changed
	                // If so, change the authentication token on the shared object
	                if (fpen.authTokenChangeRequired(fpeBuilder.authenticationToken)) {
	                    fpen.setAuthenticationToken(fpeBuilder.authenticationToken);
	                }
	                accessStack.push(fpen);
	            }
	            catch (VeExceptionNative ven) {
	                fpen.delete();
	                throw new VeException("Failed set the Kerberos authentication token because this FPE object was built using a different authentication method.", ven);
	            }
	        }
		}

		/**
		 * This frees only the set that matches the current value of disableFpeRecycle, so the flag
		 * must not change while this pool holds objects. Objects still checked out are not on the
		 * stacks and are not freed here.
		 */
		synchronized void delete() {
			if (LibraryContext.disableFpeRecycle) {
				if (singletonProtect != null) {
					singletonProtect.delete();
					singletonProtect = null;
				}
				if (singletonAccess != null) {
					singletonAccess.delete();
					singletonAccess = null;
				}
			} else {
				while (! protectStack.empty()) {
					protectStack.pop().delete();
				}
				while (! accessStack.empty()) {
					accessStack.pop().delete();
				}
			}
		}
		
	}

	private Pool pool;


	/**
	 * Delete the native FPE objects that are contained by this object.
	 */
	public void delete() {
		// pool is null for an FPE_MT view, so there is nothing to free here.
		if (pool != null)
			pool.delete();
	}

	
	private Builder getBuilder() { 
		return (Builder)builder; 
	}

	private List<MaskSettings> maskSettings = null;
	private Map<String, MaskSettings> maskSettingsDictionary = new HashMap<String, MaskSettings>();

	/**
	 * The mask list is loaded once under this FPE's monitor, and the dictionary is filled in the
	 * same step so the two always agree. When the cache is already set, fpen stays null, and
	 * releasing null is a no-op. Masks that share an auth rule id keep the last entry, as
	 * HashMap.put replaces the earlier one.
	 */
	private List<MaskSettings> getCachedMaskInfoList() throws VeException {
		FPENative fpen = null;
		try {
			synchronized (this) {
				if (maskSettings == null) {
					fpen = pool.acquireProtect();
					maskSettings = fpen.getCustomMasks();
	
					for (int x = 0; x < maskSettings.size(); x++) {
						maskSettingsDictionary.put(maskSettings.get(x).getAuthRuleId(), maskSettings.get(x));
					}
				}
			}	 
    		return maskSettings; 
    	}
    	catch (VeExceptionNative ven) {
        	throw new VeException(null, ven, null);
    	}
    	catch (VeException ve) {
    		throw ve;
    	}
    	finally {
    		pool.releaseProtect(fpen);
    	}
    }
    
	/**
	 * This fills the same cache as getCachedMaskInfoList, so whichever runs first loads both the
	 * list and the dictionary.
	 */
	private Map<String, MaskSettings> getCachedMaskInfoDictionary() throws VeException {
		FPENative fpen = null;
		try {
			synchronized (this) {
				if (maskSettings == null) {
					fpen = pool.acquireProtect();
					maskSettings = fpen.getCustomMasks();
					for (int x = 0; x < maskSettings.size(); x++) {
						maskSettingsDictionary.put(maskSettings.get(x).getAuthRuleId(), maskSettings.get(x));
					}
				}
			}
    		return maskSettingsDictionary;
		}
		catch (VeExceptionNative ven) {
			throw new VeException(null, ven, null);
		}
		catch (VeException ve) {
			throw ve;
		}
    	finally {
    		pool.releaseProtect(fpen);
    	}
    }
    	
	/**
	 * Null or empty values return before the mask lookup, so no native object is acquired for
	 * them. An unknown rule id throws rather than returning the value unmasked.
	 */
	private String applyCustomMask(String maskedValue, String customRule) throws VeException {
    	FPENative fpen = null;
    	if (maskedValue == null || maskedValue.isEmpty()) {
    		return maskedValue;
    	}
    	System.out.println("authruleId: " + customRule);
    	MaskSettings selectedMask = getCachedMaskInfoDictionary().get(customRule);
    	if (selectedMask == null) {
    		throw new VeException("Failed to lookup mask information for identity authorization rule: " + customRule + ".");
    	}
    	try {
    		fpen = pool.acquireProtect();
    		return fpen.applyCustomMask(maskedValue, selectedMask.getMaskCharacter(), selectedMask.getShowLeading(), selectedMask.getShowTrailing());
    	}
        catch (VeExceptionNative ven) {
            throw new VeException(null, ven, null);
        }
    	catch (UnsupportedEncodingException uee) {
    		throw new VeException("UTF8 conversion failed for plainText", uee);
    	}
    	finally {
    		pool.releaseProtect(fpen);
    	}
    }
    
	/**
	 * Create an FPE object instance using the configuration settings of a builder object.
	 * 
	 * @param builder FPE builder object
	 * @throws VeException On a creation failure
	 */
	private FPE(Builder builder) throws VeException {
		// The pool keeps this FPE's copy of the builder, and token changes made through the pool
		// are written into it.
		super(builder);
		pool = new Pool(getBuilder());
	}

	/**
	 * This constructor must not allocate/acquire native resources because it is
	 * only called by FPE_MT constructor variant and FPE_MT must not hold any net
	 * resources yet.
	 */
	FPE() {
		// purposely empty, used by FPE_MT, does not allocate anything
	}

	/**
	 * Protect plaintext text and return the ciphertext.
	 * The ciphertext will use the current active data key.
	 * 
	 * @param plaintext Element to be protected
	 * @return Ciphertext value
	 * @throws VeException If field cannot be protected
	 */
	public String protect(String plaintext) throws VeException
	{
		return protect__(plaintext, 0, null, null, null);
	}

	/**
	 * Protect a plaintext element and return the ciphertext.
	 * The ciphertext will use the current active data key.
	 * 
	 * @param plaintext Element to be protected
	 * @param authRuleId String uniquely identifying the mask rule to apply.
	 * @return Ciphertext value
	 * @throws VeException If field cannot be protected
	 */
	public String protect(String plaintext, String authRuleId) throws VeException
	{
		return protect__(plaintext, 0, authRuleId, null, null);
	}
	
	protected String protectWithMux(String plaintext, String muxKey, String muxIdentity) throws VeException {
		return protect__(plaintext, 0, null, muxKey, muxIdentity);
	}

	protected String protectWithMux(String plaintext, String muxKey, String muxIdentity, String authRuleId) throws VeException {
		return protect__(plaintext, 0, authRuleId, muxKey, muxIdentity);
	}

	/**
	 * Protects a range of data, identified by the start and end characters
	 * denoted in the input array.
	 * 
	 * @param plaintexts Collection of strings to be protected.
	 * 
	 * @returns The protected strings.
	 *
	 * @throws VeException
	 *             An exception was generated.
	 */
	public String[] protectDataRanges(String[] plaintexts) throws VeException {
		FPENative fpen = null;
		try {
			if (plaintexts == null) {
				throw new VeException("Parameter value cannot be null: plaintexts");
			}
			// The native range call needs at least two values, so shorter arrays are rejected
			// before any object is acquired.
			if (plaintexts.length < 2) {
				throw new VeException("Encountered fewer than two data values to be protected or accessed.");
			}

			fpen = pool.acquireProtect();
			return fpen.protectDataRanges(plaintexts);
		} catch (VeExceptionNative ven) {
			throw new VeException(null, ven, null);
		} finally {
			pool.releaseProtect(fpen);
		}
	}
	
	/**
	 * Protect text using a specified key number.
	 * 
	 * @param plaintext Element to be protected.
	 * @param keyNumber Key number with which to protect the ciphertext.
	 * @return Ciphertext value
	 * @throws VeException If field cannot be protected
	 */
	public String protectWithKeyNumber(String plaintext, int keyNumber) throws VeException
	{
		if (keyNumber <= 0)
			throw new VeException("Parameter value must be greater than zero: keyNumber");
			
		return protect__(plaintext, keyNumber, null, null, null);
	}

	/**
	 * Protect text using a specified key number.
	 * 
	 * @param plaintext Element to be protected.
	 * @param keyNumber Key number with which to protect the ciphertext.
	 * @param authRuleId String uniquely identifying the mask rule to apply.
	 * @return Ciphertext value
	 * @throws VeException If field cannot be protected
	 */
	public String protectWithKeyNumber(String plaintext, int keyNumber, String authRuleId) throws VeException
	{
		if (keyNumber <= 0)
			throw new VeException("Parameter value must be greater than zero: keyNumber");
			
		return protect__(plaintext, keyNumber, authRuleId, null, null);
	}

	/**
	 * Empty plaintext comes back unchanged without touching a native object. keyNumber 0 selects
	 * the current active key. The public key-number methods reject values at or below zero, so 0
	 * stays reserved for that.
	 */
	private String protect__(String plaintext, int keyNumber, String authRuleId, String muxKey, String muxIdentity) throws VeException {
		FPENative fpen = null;
		try {
			if (plaintext == null)
				throw new VeException("Parameter value cannot be null: plaintext");

			if (plaintext.length() == 0)
				return plaintext;
				
			fpen = pool.acquireProtect();
			return fpen.protectWithKeyNumber(plaintext, keyNumber, authRuleId, muxKey, muxIdentity); 
		} catch (VeExceptionNative ven) {
			throw new VeException(null, ven, null);
		} finally {
			pool.releaseProtect(fpen);
		}
	}

	/**
	 * Get a collection of key numbers that can be
	 * used with access operations.
	 * 
	 * @return Collection of key numbers
	 * @throws VeException If key numbers cannot be retrieved
	 */
	public int[] getKeyNumbers() throws VeException
	{
		FPENative fpen = null;
		
		try {
			fpen = pool.acquireProtect();
			return fpen.getKeyNumbers();
		}
		catch(VeExceptionNative ven) {
			throw new VeException(null, ven, null);
		}
		finally {
			pool.releaseProtect(fpen);
		}
	}

	/**
	 * Get current key number
	 * 
	 * @return Current key number
	 * @throws VeException If key number cannot be retrieved
	 */
	public int getCurrentKeyNumber() throws VeException
	{
		FPENative fpen = null;
		
		try {
			fpen = pool.acquireProtect();
			return fpen.getCurrentKeyNumber();
		}
		catch(VeExceptionNative ven) {
			throw new VeException(null, ven, null);
		}
		finally {
			pool.releaseProtect(fpen);
		}
	}   	

	/**
	 * Set the Kerberos authentication token.
	 * This is only needed if the authentication token expires and a long-running operation has to use the original FPE object instance.
	 * 
	 * @param authenticationToken New Kerberos authentication token
	 * @throws VeException 
	 */
	public void setAuthenticationToken(String authenticationToken) throws VeException
	{
		Util.ensureNotNullOrEmpty(authenticationToken, "authenticationToken");
		
		FPENative fpenProtect = null;
		FPENative fpenAccess  = null;
		try {
			// In this mode, acquiring creates the shared objects if needed, so the token is set on
			// both even before first use. There is no release, because release does nothing in
			// this mode.
			if (LibraryContext.disableFpeRecycle) {
				fpenProtect = pool.acquireProtect();
				fpenProtect.setAuthenticationToken(authenticationToken);
				fpenAccess = pool.acquireAccess();
				fpenAccess.setAuthenticationToken(authenticationToken);
			} else {
				pool.setAuthenticationToken(authenticationToken);
			}
		}
		catch (VeExceptionNative ven) {
			throw new VeException(null, ven, null);
		}
	}
	
	/**
	 * Access an element and return the plaintext.
	 * The ciphertext will use the key number specified in the cipher block unless the 'allowNetEmpty' behavior is invoked.
	 * 
	 * @param ciphertext Element to be accessed
	 * @return Plaintext value
	 * @throws VeException If field cannot be accessed
	 */
	public String access(String ciphertext) throws VeException {
		return access__(ciphertext, null, null, null, 0);
	}

	/**
	 * Access an element and return a masked value.
	 * The ciphertext will use the key number specified in the cipher block unless the 'allowNetEmpty' behavior is invoked.
	 * The plaintext data will be returned as masked.
	 * 
	 * @param ciphertext Element to be accessed
	 * @return Masked Plaintext value
	 * @throws VeException If field cannot be accessed
	 */
	public String accessMasked(String ciphertext) throws VeException {
		return access__(ciphertext, null, null, null, 1);
	}
	
	protected String accessCustomMasked(String ciphertext, String customMaskRuleId) throws VeException {
		return applyCustomMask(access__(ciphertext, null, null, null, 0), customMaskRuleId);
	}

	public String access(String ciphertext, String authRuleId) throws VeException {
		return access__(ciphertext, authRuleId, null, null, 0);
	}

	public String accessMasked(String ciphertext, String authRuleId) throws VeException {
		return access__(ciphertext, authRuleId, null, null, 1);
	}
	
	protected String accessCustomMasked(String ciphertext, String customMaskRuleId, String authRuleId) throws VeException {
		return applyCustomMask(access__(ciphertext, authRuleId, null, null, 0), customMaskRuleId);
	}
	
	protected String accessWithMux(String ciphertext, String muxKey, String muxIdentity) throws VeException {
		return access__(ciphertext, null, muxKey, muxIdentity, 0);
	}

	protected String accessMaskedWithMux(String ciphertext, String muxKey, String muxIdentity) throws VeException {
		return access__(ciphertext, null, muxKey, muxIdentity, 1);
	}
	
	protected String accessCustomMaskedWithMux(String ciphertext, String muxKey, String muxIdentity, String customMaskRuleId) throws VeException {
		return applyCustomMask(access__(ciphertext, null, muxKey, muxIdentity, 0), customMaskRuleId);
	}

	protected String accessWithMux(String ciphertext, String muxKey, String muxIdentity, String authRuleId) throws VeException {
		return access__(ciphertext, authRuleId, muxKey, muxIdentity, 0);
	}

	protected String accessMaskedWithMux(String ciphertext, String muxKey, String muxIdentity, String authRuleId) throws VeException {
		return access__(ciphertext, authRuleId, muxKey, muxIdentity, 1);
	}	
	
	protected String accessCustomMaskedWithMux(String ciphertext, String muxKey, String muxIdentity, String customMaskRuleId, String authRuleId) throws VeException {
		return applyCustomMask(access__(ciphertext, authRuleId, muxKey, muxIdentity, 0), customMaskRuleId);
	}
	
	/**
	 * applyAuthorizationRules is 1 for the masked variants and 0 otherwise. The custom-mask
	 * callers pass 0 and mask the returned plaintext afterwards with applyCustomMask. Empty
	 * ciphertext is returned unchanged without acquiring an object.
	 */
	public String access__(String ciphertext, String authRuleId, String muxKey, String muxIdentity, int applyAuthorizationRules) throws VeException {
		FPENative fpen = null;
		try {
			if (ciphertext == null)
				throw new VeException("Parameter value cannot be null: ciphertext");

			if (ciphertext.length() == 0)
				return ciphertext;
			
			fpen = pool.acquireAccess();
			return fpen.access(ciphertext, authRuleId, muxKey, muxIdentity, applyAuthorizationRules);
		} catch (VeExceptionNative ven) {
			throw new VeException(null, ven, null);	
		} catch (UnsupportedEncodingException e) {
			throw new VeException("UnsupportedEncodingException", e);
		} finally {
			pool.releaseAccess(fpen);
		}
	}

	/**
	 * Access a range of data, as demarcated by the indexes denoted in the input
	 * string array.
	 * 
	 * @param ciphertexts
	 *            String collection to be accessed.
	 * 
	 * @returns The plaintext strings.
	 * 
	 * @throws VeException
	 *             An exception was generated.
	 */
	public String[] accessDataRanges(String[] ciphertexts) throws VeException {
		FPENative fpen = null;
		try {
			if (ciphertexts == null) {
				throw new VeException("Parameter value cannot be null: ciphertexts");
			}
			// Same rule as protectDataRanges: at least two values, checked before acquiring.
			if (ciphertexts.length < 2) {
				throw new VeException("Encountered fewer than two data values to be protected or accessed.");
			}
			fpen = pool.acquireAccess();
			return fpen.accessDataRanges(ciphertexts);
		} catch (VeExceptionNative ven) {
			throw new VeException(null, ven, null);
		} finally {
			pool.releaseAccess(fpen);
		}
	}

	/**
	 * Get expanded format identity.
	 * 
	 * @return String containing expanded format identity
	 * @throws VeException If unable to obtain expanded format identity
	 */
	public String getFullIdentity() throws VeException
	{
		FPENative fpen = null;
		try {
			fpen = pool.acquireProtect();
			return fpen.getFullIdentity();
		}
		catch (VeExceptionNative ven) {
			throw new VeException(null, ven, null);
		}
		finally {
			pool.releaseProtect(fpen);
		}
	}

	protected void downloadSymmetricKey() throws VeException {
		pool.downloadSymmetricKey();
	}
	
	/**
	 * Any protect object can answer this, so it borrows one from the protect side and returns it.
	 */
	protected boolean isReturnMaskedValueOnAccess() throws VeException {
		FPENative fpen = null;
		try {
			fpen = pool.acquireProtect();
			return fpen.isReturnMaskedValueOnAccess();
		}
		catch (VeExceptionNative ven) {
			throw new VeException(null, ven, null);
		}
		finally {
			pool.releaseProtect(fpen);
		}
	}

	protected List<MaskSettings> getCustomMasks() throws VeException {
		return getCachedMaskInfoList();
	}
		
	@Override
	public String toString()
	{
		return builder.toString();
	}

	// Returns a per-thread view holding its own protect and access native objects.
	FPE mtAcquire() throws VeException
	{
		return new FPE_MT(this);
	}

	/**
	 * Only an FPE_MT holds objects to give back, so calling this on the parent is a usage error.
	 */
	void mtRelease() throws VeException
	{
		throw new RuntimeException("XXX misuse, call this on mtAcquired FPE,"
				+ " not original parent FPE");
	}

	/**
	 * This class is built through the no-argument FPE constructor, so its own pool is null. It
	 * holds one protect object and one access object from the parent's pool until mtRelease is
	 * called. Only protect(String) and access(String) are overridden to use those held objects.
	 */
	static class FPE_MT extends FPE
	{
		FPE parent;
		FPENative tk_protect; // thread token: protect
		FPENative tk_access; // thread token: access

		/**
		 * Both objects are taken now and kept for this view's lifetime. If acquiring the access
		 * object throws, the protect object already taken is given back to the pool.
		 */
		FPE_MT(FPE parent) throws VeException
		{
			this.parent = parent;
			tk_protect = parent.pool.acquireProtect();
			try {
				tk_access = parent.pool.acquireAccess();
			} catch (VeException ve) {
				parent.pool.releaseProtect(tk_protect);
				throw ve;
			}
		}

		/**
		 * Protect the specified plaintext and return the ciphertext.
		 * The ciphertext will use the current active data key.
		 * 
		 * @param plaintext Element to be protected
		 * @return Ciphertext value
		 */
		public String protect(String plaintext) throws VeException
		{
			try {
				return tk_protect.protectWithKeyNumber(plaintext, 0, null, null, null);
			}
			catch (VeExceptionNative ven) {
				throw new VeException(null, ven, null);
			}
		}

		/**
		 * Access the specified ciphertext and return the plaintext.
		 * The ciphertext will use the key number specified in the cipher block.
		 * 
		 * @param ciphertext Element to be accessed
		 * @return Plaintext value
		 */
		public String access(String ciphertext) throws VeException
		{
			try {
				return tk_access.access(ciphertext, null, null, null, 0);
			}
			catch (VeExceptionNative ven) {
				throw new VeException(null, ven);	
			} catch (UnsupportedEncodingException e) {
				throw new VeException("UnsupportedEncodingException", e);
			}
		}

		/**
		 * Returns both held objects to the parent's pool. The fields are cleared so a second call
		 * hands back null, which release ignores.
		 */
		@Override
		public void mtRelease() throws VeException
		{
			parent.pool.releaseProtect(tk_protect);
			tk_protect = null;
			parent.pool.releaseAccess(tk_access);
			tk_access = null;
		}
	}

}
