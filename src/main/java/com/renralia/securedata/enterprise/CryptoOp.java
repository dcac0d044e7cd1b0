package com.renralia.securedata.enterprise;

/**
 * Base class for crypto operations.
 */
class CryptoOp
{
	/**
	 * This holds the authentication settings shared by crypto builders. Subclasses and pools read
	 * the fields directly.
	 */
	static class Builder
	{
		LibraryContext library = null;
		String identity = null;
		String sharedSecret = null;
		String username = null;
		String password = null;
		String clientCertificatePath = null;
		String clientCertificatePassword = null;
		String authenticationToken = null;
		/**
		 * The two SST secrets are independent of the credential choice, and no other setter clears
		 * them.
		 */
		String sstSharedSecret = null;
		String sstMuxKeySharedSecret = null;
		
		/**
		 * Constructor for the Builder class. This creates a builder object with a library context.
		 * @param library A library context object to associate with this object.
		 * @throws VeException Indicates an invalid parameter was given.
		 */
		Builder(LibraryContext library) throws VeException
		{
			// Do initialization
			this.library = library;
		}
		
		/**
		 * Every field is copied. The library context is shared by reference, and the strings are
		 * immutable.
		 */
		Builder(Builder builder)
		{
			library = builder.library;
			identity = builder.identity;
			sharedSecret = builder.sharedSecret;
			username = builder.username;
			password = builder.password;
			clientCertificatePath = builder.clientCertificatePath;
			clientCertificatePassword = builder.clientCertificatePassword;
			authenticationToken = builder.authenticationToken;
			sstSharedSecret = builder.sstSharedSecret;
			sstMuxKeySharedSecret = builder.sstMuxKeySharedSecret;
		}
		
		/**
		 * Method to perform a deep clone of this object.
		 * @return A reference to a deep clone of this object.
		 */
		@Override protected Object clone() {
			return new Builder(this);
		}
		
		/**
		 * Method to set a Shared Secret credential to use for authentication.
		 * 
		 * @param sharedSecret The shared secret to use for authentication.
		 * @throws VeException	Thrown if a problem was encountered while parsing the input data.
		 */
		Builder setSharedSecret(String sharedSecret) throws VeException
		{
			// Validate input
			Util.ensureNotNullOrEmpty(sharedSecret, "sharedSecret");
			
			// Store the value
			this.sharedSecret = sharedSecret;
			
			// Clear the other auth field.
			username = null;
			// Setting one kind of credential discards the others, so the last credential setter
			// called wins.
			password = null;
			clientCertificatePath = null;
			clientCertificatePassword = null;
			
			return this;
		}
		
		/**
		 * Method to set a Username and password credential pair to use for authentication.
		 * 
		 * @param username The username to use for authentication.
		 * @param password The password to use for authentication.
		 * @throws VeException	Thrown if a problem was encountered while parsing the input data.
		 */
		Builder setUsernamePassword(String username, String password) throws VeException
		{
			// Validate input
			Util.ensureNotNullOrEmpty(username, "username");
			// Both values are checked before any field changes, so a rejected call leaves the
			// builder as it was.
			Util.ensureNotNullOrEmpty(password, "password");
			
			// Clear the other auth field.
			sharedSecret = null;
			
			// Store the values
			this.username = username;
			this.password = password;
			clientCertificatePath = null;
			clientCertificatePassword = null;
			
			return this;
		}
		
		/**
		 * Method to set a Client certificate and password to use for authentication.
		 * 
		 * @param clientCertificatePath The path to the client certificate for the access object.
		 * @param clientCertificatePassword The password for the client certificate.
		 * @throws VeException	Thrown if a problem was encountered while parsing the input data.
		 */
		Builder setClientCertificate(String clientCertificatePath, String clientCertificatePassword) throws VeException
		{
			// Validate input
			Util.ensureNotNullOrEmpty(clientCertificatePath, "clientCertificatePath");
			Util.ensureNotNullOrEmpty(clientCertificatePassword, "clientCertificatePassword");
			
			// Store the values
			this.clientCertificatePath = clientCertificatePath;
			this.clientCertificatePassword = clientCertificatePassword;
			
			// Clear the other auth fields.
			sharedSecret = null;
			username = null;
			password = null;
			
			return this;
		}
		
		/**
		 * Method to set an Authentication Token for authentication.
		 * 
		 * @param authenticationToken The authentication token to use for authentication.
		 * @throws VeException	Thrown if a problem was encountered while parsing the input data.
		 */
		Builder setAuthenticationToken(String authenticationToken) throws VeException
		{
			// Validate input
			Util.ensureNotNullOrEmpty(authenticationToken, "authenticationToken");
			
			// Store the value
			this.authenticationToken = authenticationToken;
			
			// Clear the other auth field.
			sharedSecret = null;
			// A token replaces every other credential kind, including the client certificate.
			username = null;
			password = null;
			clientCertificatePath = null;
			clientCertificatePassword = null;
			
			return this;
		}
		
		Builder setSSTSharedSecret(String sstSharedSecret) throws VeException
		{
			// Validate input
			Util.ensureNotNullOrEmpty(sstSharedSecret, "sstSharedSecret");
			
			// Store the value
			this.sstSharedSecret = sstSharedSecret;
			
			return this;
		}
		
		Builder setSSTMuxKeySharedSecret(String sstMuxKeySharedSecret) throws VeException
		{
			// Validate input
			Util.ensureNotNullOrEmpty(sstMuxKeySharedSecret, "sstMuxKeySharedSecret");
			
			// Store the value
			this.sstMuxKeySharedSecret = sstMuxKeySharedSecret;
			
			return this;
		}
		
		/**
		 * Unlike the credential setters, this accepts null or empty values without checks.
		 */
		Builder setIdentity(String identity) throws VeException
		{
			this.identity = identity;
			return this;
		}
		
		/**
		 * A non-null value, even an empty one, becomes the fixed mask, while null stays null. The
		 * output shows whether a field is set without revealing it.
		 */
		String getScrubbedData(String data)
		{
			// Scrub the contents of sensitive fields
			String SCRUBBED_DATA = "**********";
			data = data != null ? SCRUBBED_DATA : data;
			
			// Return the scrubbed data
			return data;
		}
		
		/**
		 * Helper method to create a string representation of the contents of this method.
		 * 
		 * @return A string representation of the builder's contents.
		 */
		@Override public String toString() 
		{
			// Identity, username and certificate path are printed unmasked. Only secrets and
			// passwords go through getScrubbedData.
			StringBuilder result = new StringBuilder();
			
			// Build up the string format
			result.append("identity                  = ").append(identity).append("\n");
			result.append("sharedSecret              = ").append(getScrubbedData(sharedSecret)).append("\n");
			result.append("username                  = ").append(username).append("\n");
			result.append("password                  = ").append(getScrubbedData(password)).append("\n");
			result.append("clientCertificatePath     = ").append(clientCertificatePath).append("\n");
			result.append("clientCertificatePassword = ").append(getScrubbedData(clientCertificatePassword)).append("\n");
			result.append("authenticationToken       = ").append(getScrubbedData(authenticationToken)).append("\n");
			result.append("sstSharedSecret           = ").append(getScrubbedData(sstSharedSecret)).append("\n");
			result.append("sstMuxKeySharedSecret     = ").append(getScrubbedData(sstMuxKeySharedSecret)).append("\n");
			
			// Return the contents
			return result.toString();
		}
		
		/**
		 * This method will validate the authentication parameters.
		 * @throws VeException Thrown whenever an exception condition is encountered.
		 */
		void validate() throws VeException
		{
			// Verify all required parameters have been given.
			if (Util.isNullOrEmpty(sharedSecret) && !haveUsernamePassword() && Util.isNullOrEmpty(clientCertificatePath) && Util.isNullOrEmpty(authenticationToken)) {
				// This passes if any one of four credential sources is present. Because of
				// short-circuiting, haveUsernamePassword runs only when no shared secret is set,
				// and it throws if exactly one of username and password is filled.
				throw new VeException("Missing authentication information: expected a shared secret or a username/password pair.");
			}
		}
		
		/**
		 * Helper method to verify that the appropriate Username and Password values are provided.
		 * @return Returns true if both username and password fields are filled in. Throws a VeLogicError 
		 * if only one field is filled in. Returns false if both fields are null or empty.
		 */
		private boolean haveUsernamePassword() throws VeLogicError
		{
			// If both are empty, this username/password pair counts as absent rather than as an
			// error.
			if (Util.isNullOrEmpty(username) && Util.isNullOrEmpty(password)) {
				return false;
			}
			else if (!Util.isNullOrEmpty(username) && !Util.isNullOrEmpty(password)) {
				return true;
			}
			
			//  Throw a logic error here if we have an invalid state hit.
			throw new VeLogicError();
		}
	}
	
	protected Builder builder;
	
	/**
	 * Default constructor to prevent creation of this object.
	 */
	CryptoOp() { 
		
	}
	
	@Override public String toString()
	{
		// Format the output
		return builder.toString();
	}
	
	/**
	 * Constructor to create this object with a given builder object.
	 * @param builder Builder object to use for construction.
	 * @throws VeException This is generated whenever there is an exception condition encountered.
	 */
	CryptoOp(Builder builder) throws VeException {
		// clone is virtual, so a subclass builder is copied as its own type and later casts to
		// that type hold.
		this.builder = (Builder)builder.clone();
	}
}
