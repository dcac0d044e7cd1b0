package com.renralia.securedata.enterprise;

import com.renralia.securedata.util.JavaVersion;
import com.renralia.securedata.util.TruststoreInitializer;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Library Context is a configurable state container that is passed as a parameter to the FPE and
 * AES factories. This is the root object of the Voltage Enterprise Security Java API.
 * It is used for the following purposes:
 * <ul><li>Housekeeping mechanism for creating and tearing down an instance of the API</li>
 * <li>Point of entry for the creation of FPE and AES objects</li>
 * <li>Container for configuration values such as:
 * <ul><li>Memory and File cache configuration</li>
 * <li>Truststore specification</li>
 * <li>Client identifiers</li>
 * <li>Short FPE input enablement</li>
 * <li>Non-hardware RNG enablement</li>
 * </ul></li></ul>
 * <br/><br/>
 * When no longer needed, you should call the delete method which calls internal delete methods
 * that will free up the native memory associated with the object. After delete has been called,
 * the object may no longer be used.
 */
public class LibraryContext {

    /**
     * A Builder class for LibraryContext, its sole responsibility is to configure an
     * instance, to be used as a parameter to the LibraryContext constructor.
     */

    public static class Builder {

        /**
         * The limit applies separately to each name and each version string and is counted in Java
         * chars. A 128-char field passes and a 129-char field is rejected. The field is static, so
         * a change to it affects every builder.
         */
        static int MAX_FIELD_STRING_LENGTH = 128;

        //---------- policy source ----------

        private String policyURL = null;
        /**
         * policyURL and policyFilePath are kept mutually exclusive by their setters, and the last
         * setter called wins.
         */
        private String policyFilePath = null;

        //---------- caching ----------

        private boolean memoryCacheIsEnabled = true;
        private String fileCachePath = null;

        //---------- misc ----------

        private String trustStorePath = null;

        private String clientIdProductName = null;
        private String clientIdProductVersion = null;
        private String clientIdOSName = null;
        private String clientIdOSVersion = null;
        private String clientIdDeviceName = null;
        private String clientIdDeviceVersion = null;

        private boolean shortFPEIsAllowed = false;

        private boolean nonHardwareRNGIsAllowed = false;

        private int networkTimeout = 10;

        //---------- diagnostic ----------

        private boolean diagSSLTrace = false;

        // -------- Secure Store Table Files ----------

        private String tableFilePath = null;
        private String tableFileSharedSecret = null;

        // ---------- hidden settings ----------

        long flags = 0;
        String policyLocator = null;
        String storageDirectory = "";
        String trustStoreDirectory = "";
        long charSet = 0;
        String storagePassword = "";

        /**
         * Construct an empty LibraryContext.Builder.
         */
        public Builder () {
            // defaults are set inline
        }

        /**
         * Copy constructor, used internally.
         *
         * @param b The builder.
         */
        public Builder (Builder b) {
            // The hidden settings below are not copied here, so the copy holds their inline
            // defaults.
            policyURL = b.policyURL;
            policyFilePath = b.policyFilePath;
            memoryCacheIsEnabled = b.memoryCacheIsEnabled;
            fileCachePath = b.fileCachePath;
            trustStorePath = b.trustStorePath;
            clientIdProductName = b.clientIdProductName;
            clientIdProductVersion = b.clientIdProductVersion;
            clientIdOSName = b.clientIdOSName;
            clientIdOSVersion = b.clientIdOSVersion;
            clientIdDeviceName = b.clientIdDeviceName;
            clientIdDeviceVersion = b.clientIdDeviceVersion;
            shortFPEIsAllowed = b.shortFPEIsAllowed;
            nonHardwareRNGIsAllowed = b.nonHardwareRNGIsAllowed;
            networkTimeout = b.networkTimeout;
            diagSSLTrace = b.diagSSLTrace;
            tableFilePath = b.tableFilePath;
            tableFileSharedSecret = b.tableFileSharedSecret;
        }

        /**
         * The policyURL is used as the source for getting the initial policy.
         * Setting it clears any previously set policyFilePath.
         *
         * @param policyURL The policy URL.
         * @return                This.
         */

        public Builder setPolicyURL(String policyURL) throws VeException {
            // Passing null here leaves both the URL and the file path null.
            this.policyURL = policyURL;
            this.policyFilePath = null;
            return this;
        }

        /**
         * The policyFilePath is a file path to read the policy from.
         * Setting it clears any previously set policyURL.
         *
         * @param policyFilePath The policy file path.
         * @return                This.
         */
        public Builder setPolicyFilePath(String policyFilePath) throws VeException {
            this.policyFilePath = policyFilePath;
            this.policyURL = null;
            return this;
        }

        /**
         * The memory cache is enabled by default.
         *
         * @param isEnabled memory cache enablement flag.
         * @return            This.
         */
        public Builder enableMemoryCache (boolean isEnabled) throws VeException {
            memoryCacheIsEnabled = isEnabled;
            return this;
        }

        /**
         * If the client wishes also to enable a file cache, it can here
         * specify a path on the local machine to be used for the cache.
         *
         * @param path The file cache path.
         * @return      This.
         */

        public Builder setFileCachePath (String path) throws VeException {
            fileCachePath = path;
            return this;
        }

        /**
         * The trustStore will be used to hold a keystore of SSL certificates.
         *
         * @param path The path to the existing trustStore.
         * @return      This.
         */

        public Builder setTrustStorePath (String path) throws VeException {
            trustStorePath = path;
            return this;
        }

        /**
         * Each library context carries with it a Client Id 
         * that consists of three pairs of data values so that the client
         * may be properly identified. This method sets the Device Id.
         *
         * @param name    A non-empty string.
         * @param version The version string.
         * @return           This.
         * @throws VeException if the name parameter is null or empty, or a field is invalid.
         */

        public Builder setClientIdDevice (String name, String version) throws VeException {

            // The null/empty check on the name must come first. The length and character checks
            // accept an empty string and skip null, so they alone would let an empty name through.
            // The version may be null or empty.
            Util.ensureNotNullOrEmpty(name, "name");
            validateFieldLength(name, "device");
            validateFieldLength(version, "device");
            validateFieldString(name, "device");
            validateFieldString(version, "device");

            clientIdDeviceName    = name;
            clientIdDeviceVersion = version;
            return this;
        }

        /**
         * Each library context carries with it a Client Id 
         * that consists of three pairs of data values so that the client
         * may be properly identified. This method sets the OS Id.
         *
         * @param name    A non-empty string.
         * @param version The version string.
         * @return           This.
         * @throws VeException if the name parameter is null or empty, or a field is invalid.
         */

        public Builder setClientIdOS(String name, String version) throws VeException {

            Util.ensureNotNullOrEmpty(name, "name");
            validateFieldLength(name, "OS");
            validateFieldLength(version, "OS");
            validateFieldString(name, "OS");
            validateFieldString(version, "OS");

            clientIdOSName    = name;
            clientIdOSVersion = version;
            return this;
        }

        /**
         * Each library context carries with it a Client Id 
         * that consists of three pairs of data values so that the client
         * may be properly identified. This method sets the Product Id.
         *
         * @param name    A non-empty string.
         * @param version The version string.
         * @return           This.
         * @throws VeException if the name parameter is null or empty, or a field is invalid.
         */

        public Builder setClientIdProduct (String name, String version) throws VeException {

            Util.ensureNotNullOrEmpty(name, "name");
            validateFieldLength(name, "product");
            validateFieldLength(version, "product");
            // Product fields use a stricter whitelist than the OS and device fields, and spaces
            // are not allowed. For example, "MyApp-1.0(beta)" passes and "My App" is rejected.
            validateProductFieldString(name);
            validateProductFieldString(version);

            clientIdProductName    = name;
            clientIdProductVersion = version;
            return this;
        }



        /**
         * Allow short FPE input.
         *
         * @param flag boolean value true or false.
         * @return     This.
         */
        public Builder allowShortFPE (boolean flag) throws VeException {
            shortFPEIsAllowed = flag;
            return this;
        }

        /**
         * Allow use of a non-hardware random number generator.
         *
         * @param flag boolean value true or false.
         * @return     This.
         */
        public Builder allowNonHardwareRNG (boolean flag) throws VeException {
            nonHardwareRNGIsAllowed = flag;
            return this;
        }

        /**
         * Change the default timeout value for network connections.  Timeout is in seconds.
         * 
         * @param  seconds The desired time in seconds for the timeout.
         *                 It must be within the range of 1 to 300 or 
         *                 a VeException is thrown. 
         * @return         This.
         */
        public Builder setNetworkTimeout (int seconds) throws VeException {
            // Both bounds are inclusive, so 1 and 300 are accepted while 0 and 301 throw. A
            // rejected value leaves the previous timeout unchanged.
            if (seconds < 1 || seconds > 300) {
                throw new VeException("An invalid value was specified for network timeout; valid range is 1 to 300 (seconds).");
            } else {
                networkTimeout = seconds;
            }
            return this;
        }

        /**
         * Enable or disable the diagnostic trace logging for SSL.  By Default this is
         * disabled (false).
         * 
         * @param  flag            diagnostic trace logging enable
         * @return                 This
         */
        public Builder setDiagSSLTrace (boolean flag) throws VeException {
            diagSSLTrace = flag;
            return this;
        }

        /**
         * The name of a file containing the SST Table used to encrypt or decrypt security 
         * data items.
         * 
         * @param  tbl_file_path path to the table file
         * @return         This
         */

        protected Builder setSSTTableFile(String tbl_file_path) throws VeException {
            // Nothing is validated here. The value is used only when a shared secret is also set.
            this.tableFilePath = tbl_file_path;
            return this;
        }

        /**
         * A string used in the derivation of the key used to encrypt and decrypt an SST 
         * Table that resides in a file.
         * 
         * @param  tbl_shared_secret_password password used in the key derivation
         * @return         This
         */

        public Builder setSSTTableFileSharedSecret(String tbl_shared_secret_password) throws VeException {
            this.tableFileSharedSecret = tbl_shared_secret_password;
            return this;
        }

        /**
         * Return a list of name-value pairs and their values - one per line as multiline string.
         */
        @Override
        public String toString () {
            // Null fields print as "null", booleans print as true or false, and every entry ends
            // with a newline. LibraryContext.toString delegates here.
            StringBuilder s = new StringBuilder();

            s.append ("policyURL               = "); s.append (policyURL);               s.append("\n");
            s.append ("policyFilePath          = "); s.append (policyFilePath);          s.append("\n");
            s.append ("memoryCacheIsEnabled    = "); s.append (memoryCacheIsEnabled);    s.append("\n");
            s.append ("fileCachePath           = "); s.append (fileCachePath);           s.append("\n");
            s.append ("trustStorePath          = "); s.append (trustStorePath);          s.append("\n");
            s.append ("clientIdDeviceName      = "); s.append (clientIdDeviceName);      s.append("\n");
            s.append ("clientIdDeviceVersion   = "); s.append (clientIdDeviceVersion);   s.append("\n");
            s.append ("clientIdOSName          = "); s.append (clientIdOSName);          s.append("\n");
            s.append ("clientIdOSVersion       = "); s.append (clientIdOSVersion);       s.append("\n");
            s.append ("clientIdProductName     = "); s.append (clientIdProductName);     s.append("\n");
            s.append ("clientIdProductVersion  = "); s.append (clientIdProductVersion);  s.append("\n");
            s.append ("shortFPEIsAllowed       = "); s.append (shortFPEIsAllowed);       s.append("\n");
            s.append ("nonHardwareRNGIsAllowed = "); s.append (nonHardwareRNGIsAllowed); s.append("\n");
            s.append ("networkTimeout          = "); s.append (networkTimeout);          s.append("\n");
            s.append ("diagSSLTrace            = "); s.append (diagSSLTrace);            s.append("\n");
            s.append ("tableFilePath           = "); s.append (tableFilePath);           s.append("\n");
            s.append ("tableFileSharedSecret   = "); s.append (tableFileSharedSecret == null ? null : "**********"); s.append("\n");
            return s.toString();
        }

        /**
         * Build a LibraryContext object based on this Builder's
         * settings.
         * Please note when using the build, a client should ensure it is
         * disposed using delete when finished
         *
         * @return The newly built LibraryContext object.
         * @throws VeException taken from the native creation function.
         */
        public LibraryContext build() throws VeException {
            // The context copies this builder, so the same builder can be changed and reused to
            // build further contexts.
            return new LibraryContext (this);
        }

        /**
         * Validate a string according to requirements for the product Id field.
         *
         * @param field The string to validate (for example product name).
         * @throws VeException if field contains anything other than
         * A-Z, a-z, 0-9 and the allowed special chars . ( ) { } [ ] - _
         * If the input string is null validation is skipped.
         */

        void validateProductFieldString (String field) throws VeException {
            // The pattern uses * rather than +, so an empty string passes. A null field is skipped
            // and never reaches matches().
            if(field != null && !field.matches("^[A-Za-z0-9.(){}\\[\\]\\-_]*$"))
                throw new VeException("The Client Identifier product field can contain only letters, digits, and specific special chars: . ( ) { } [ ] - _\n" +
                "Note that it cannot contain spaces. These constraints apply to both the name and version.");
        }

        /**
         * Validate a string according to requirements for all of the non-product fields.
         *
         * @param field The string to validate.
         * @param fieldName The name of field being validated.
         * @throws VeException if field contains anything non-printable according to ASCII,
         * such as new line, carriage return, and tab.
         * If the input string is null validation is skipped.
         */

        void validateFieldString (String field, String fieldName) throws VeException {
            // [ -~] covers ASCII 0x20 through 0x7E. The space is allowed, while tab, CR, LF and
            // any non-ASCII character such as an accented letter are rejected. An empty string
            // passes.
            if(field != null && !field.matches("^[ -~]*$"))
                throw new VeException(String.format("The Client Identifier %s field can only contain printable ASCII characters, including the space character.\n" +
                "Note that control codes such as carriage return, line feed, and tab, are not allowed. These constraints apply to both the name and version.", fieldName));
        }

        /**
         * Ensure the length of a field falls within a limit.
         *
         * @param field The string to check.
         * @param fieldName The name of field being checked.
         * @throws VeException if field length exceeds max length in number of characters.
         * If the input string is null validation is skipped.
         */

        void validateFieldLength (String field, String fieldName) throws VeException {
            // The check is strictly greater-than, so a field exactly MAX_FIELD_STRING_LENGTH long
            // is accepted.
            if(field != null && field.length() > MAX_FIELD_STRING_LENGTH){
                throw new VeException(String.format("The Client Identifier %s field length exceeded allowed limit of %d.",fieldName,MAX_FIELD_STRING_LENGTH));
            }
        }

        /**
		 * Check for equality.
		 */
		@Override
		public boolean equals(Object obj) {
			
			// The hidden settings take no part in equality.
			if (obj == null) {
				return false;
			}

			try {
				// A non-Builder argument fails this cast and ends up in the catch below, which
				// returns false. A subclass instance can still compare equal.
				Builder o = (Builder) obj;
				
				return this.memoryCacheIsEnabled == o.memoryCacheIsEnabled &&
						this.shortFPEIsAllowed == o.shortFPEIsAllowed &&
						this.diagSSLTrace == o.diagSSLTrace &&
						this.nonHardwareRNGIsAllowed == o.nonHardwareRNGIsAllowed &&
						this.networkTimeout == o.networkTimeout &&
						Util.isEqual(this.clientIdDeviceName, o.clientIdDeviceName) &&
						Util.isEqual(this.clientIdDeviceVersion, o.clientIdDeviceVersion) &&
						Util.isEqual(this.clientIdOSName, o.clientIdOSName) &&
						Util.isEqual(this.clientIdOSVersion, o.clientIdOSVersion) &&
						Util.isEqual(this.clientIdProductName, o.clientIdProductName) &&
						Util.isEqual(this.clientIdProductVersion, o.clientIdProductVersion) &&
						Util.isEqual(this.fileCachePath, o.fileCachePath) &&
						Util.isEqual(this.policyFilePath, o.policyFilePath) &&
						Util.isEqual(this.trustStorePath, o.trustStorePath) &&
						Util.isEqual(this.policyURL, o.policyURL) &&
						Util.isEqual(this.tableFilePath, o.tableFilePath) &&
						Util.isEqual(this.tableFileSharedSecret, o.tableFileSharedSecret);
				
			} catch(ClassCastException e) {
				return false;
			}
		}
		
		/**
		 * Calculate hash code.
		 */
		@Override
		public int hashCode() {
			// The same 17 fields as in equals are combined here, so equal builders give equal
			// hashes. Null strings contribute 0, and booleans contribute 1 or 0. Overflow wraps
			// silently in int arithmetic.
			int hash = 0;
			
			int A = 33;
			
			hash = hash * A + (this.policyURL == null ? 0 : this.policyURL.hashCode());
			hash = hash * A + (this.policyFilePath  == null ? 0 : this.policyFilePath.hashCode());
			hash = hash * A + (this.memoryCacheIsEnabled  ? 1 : 0);
			hash = hash * A + (this.diagSSLTrace ? 1 : 0);
			hash = hash * A + (this.fileCachePath  == null ? 0 : this.fileCachePath.hashCode());
			hash = hash * A + (this.clientIdDeviceName  == null ? 0 : this.clientIdDeviceName.hashCode());
			hash = hash * A + (this.clientIdDeviceVersion  == null ? 0 : this.clientIdDeviceVersion.hashCode());
			hash = hash * A + (this.clientIdOSName  == null ? 0 : this.clientIdOSName.hashCode());
			hash = hash * A + (this.clientIdOSVersion  == null ? 0 : this.clientIdOSVersion.hashCode());
			hash = hash * A + (this.clientIdProductName  == null ? 0 : this.clientIdProductName.hashCode());
			hash = hash * A + (this.clientIdProductVersion  == null ? 0 : this.clientIdProductVersion.hashCode());
			hash = hash * A + (this.trustStorePath  == null ? 0 : this.trustStorePath.hashCode());
			hash = hash * A + (this.shortFPEIsAllowed ? 1 : 0);
			hash = hash * A + (this.nonHardwareRNGIsAllowed ? 1 : 0);
			// The timeout is added as-is. A value of 10 adds 10 after the multiply.
			hash = hash * A + (this.networkTimeout);
			hash = hash * A + (this.tableFilePath == null ? 0: this.tableFilePath.hashCode());
			hash = hash * A + (this.tableFileSharedSecret == null ? 0: this.tableFileSharedSecret.hashCode());
			
			return hash; 
		}
    }

    /**
     * The private native context object is offered to objects
     * in this package that use this as part of their own
     * functions. Other classes keep a reference to a LibraryContext
     * object, and they get the native object from here as needed.
     * This function throws a VeException if the LibraryContext
     * object has already been deleted.
     *
     * @return The native object.
     * @throws VeException taken from the ensureAlive function.
     */

    LibraryContextNative getNativeContext() throws VeException{
        // Package callers that come through here get a VeException after delete(), instead of
        // working with a null native object.
        ensureAlive();
        return nativeCtx;
    }

    /**
     * Get a version string for this library.
     * This is a static and need not be run by an associated class
     * so it doesn't need the nativeCtx object.
     *
     * @return The version string.
     * For errors, returns information on the error.
     */

    public static String getVersion() {
        String retVal = null;
        try {
            // This never throws. On failure the returned text describes the error, so callers
            // cannot tell a failure from a version by exception.
            retVal = LibraryContextNative.getVersion();
        } catch (Exception exc) {
            retVal = "Unable to get version string: " + exc;
        }
        return retVal;
    }

    /**
     * Get a version number for this library as a single integer.
     * This is a static and need not be run by an associated class
     * so it doesn't need the nativeCtx object.
     *
     * @return The version number, or 0 on error.
     */

    public static int getVersionNumber() {
        int retVal = 0;
        try {
            // Any exception is swallowed, so 0 is the only sign of failure.
            retVal = LibraryContextNative.getVersionNumber();
        } catch (Exception exc) {
            // nothing
        }
        return retVal;
    }

    /**
     * Disable re-authentication on the key, and mark FPE recycling as disabled.
     * Errors are ignored.
     */

    static boolean disableFpeRecycle = false;
    static public void disableKeyReAuthentication() {
        try {
            LibraryContextNative.disableKeyReAuthentication();
            // The flag is set only after the native call returns normally. It is static and so
            // affects every context in this JVM, and no shown code clears it.
            disableFpeRecycle = true;
        } catch (Exception exc) {
            // nothing
        }
    }

    /**
     * Delete all native objects stored beneath this.
     */
    public void delete () {
        // A second delete() does nothing. Nulling the field is what makes ensureAlive() reject
        // later use.
        if (nativeCtx != null) {
            nativeCtx.delete();
            nativeCtx = null;
        }
    }

    public String toString () {
        // This reflects the settings as copied at build time, not the caller's builder.
        return builder.toString();
    }

    /**
     * Ensure the native object has not been deleted.
     *
     * @throws VeException if delete has already been called.
     */
    private void ensureAlive () throws VeException {
        if (nativeCtx == null) {
            throw new VeException("This LibraryContext object cannot be used because its delete method has already been called.");
        }
    }

    /**
     * Get a reference to the builder.
     * Package level access. This is not for client use.
     */
    Builder getBuilder () {
        return builder;
    }

    private boolean isTruststoreInit = false;
    private void initTruststore() throws VeException {
         // A null or empty path skips setup and leaves the JVM truststore unchanged. Both failure
         // kinds get the same message, with the original exception as cause.
         if (this.builder.trustStorePath != null
            && this.builder.trustStorePath.length() >= 1) {
             try {
                TruststoreInitializer.initTrustStoreFromPath(this.builder.trustStorePath);
             } catch (GeneralSecurityException gse) {
                throw new VeException("Failed to initialize Java trustStore.", gse);
            } catch (IOException ioe) {
                throw new VeException("Failed to initialize Java trustStore.", ioe);
            }
         }
    }

    // instance data

    private LibraryContextNative nativeCtx; 
    private Builder builder;

    /**
     * Initialize this library context from a copy of the builder.
     */
    private LibraryContext (Builder builder) throws VeException {
        // The builder is copied so that setter calls made on the caller's builder after build()
        // cannot change this context. Every field the copy constructor copies is a String or a
        // primitive, so the copy shares no mutable state with the original.
        this.builder = new Builder (builder);  // clone the builder so client can't change it
        try {
            // Arguments are positional and must stay in the order the native constructor expects.
            // Booleans go across as 1 or 0. The version argument joins the two JVM specification
            // properties, for example "1.8(1.8)" on Java 8 or "17(17)" on Java 17.
            nativeCtx = new LibraryContextNative ( this.builder.policyURL
                                                 , this.builder.policyFilePath
                                                 , this.builder.memoryCacheIsEnabled? 1:0
                                                 , this.builder.fileCachePath
                                                 , this.builder.trustStorePath
                                                 , 0
                                                 , this.builder.clientIdProductName
                                                 , this.builder.clientIdProductVersion
                                                 , this.builder.clientIdOSName
                                                 , this.builder.clientIdOSVersion
                                                 , this.builder.clientIdDeviceName
                                                 , this.builder.clientIdDeviceVersion
                                                 , String.format("%s(%s)", 
                                                       System.getProperty("java.vm.specification.version"), 
                                                       System.getProperty("java.specification.version"))
                                                 , this.builder.shortFPEIsAllowed?1:0
                                                 , this.builder.nonHardwareRNGIsAllowed?1:0
                                                 , this.builder.networkTimeout
                                                 , this.builder.diagSSLTrace?1:0
                                                 );

            // Initialize the SST tables when both the table file and its shared secret are set
            if(this.builder.tableFilePath != null && this.builder.tableFileSharedSecret != null) {
                // SST tables are set up only when both the table file and the shared secret are
                // non-null. If either one is set without the other, this step is skipped without
                // any error.
                nativeCtx.initSST(this.builder.tableFilePath, this.builder.tableFileSharedSecret);
            }
        } catch (VeExceptionNative ven) {
            // Native failures from creation or SST setup reach the caller only as VeException,
            // with the native exception attached. A context already created is deleted first.
            delete();
            throw new VeException ("Failed to instantiate LibraryContext object.", ven, null);
        }
    }// LibraryContext

    /**
     * Get library detail for the specific error code obtained by the last function call.
     *
     * @return A string containing the details.
     */
    String getErrorDetails () {
        try {
            // Throwable is caught, including the VeException thrown for a deleted context, so this
            // method never throws.
            return getNativeContext().getLastError();
        }
        catch (Throwable t) {
            return "Unable to get error details.: " + t.getMessage();
        }
    }// getErrorDetails

    /**
     * Returns a new FPEBuilder to handle the specified format
     * FPE algorithm. FPEBuilder can be used to instantiate one or more
     * FPE objects.
     *
     * @param format The FPE format name; must not be null or empty.
     * @return The FPE Builder.
     * @throws VeException taken from the FPEBuilder constructor.
     */
    public FPE.Builder getFPEBuilder (String format) throws VeException {
        // An empty format is rejected here. The no-argument overload below passes a null format to
        // the FPE builder instead.
        Util.ensureNotNullOrEmpty(format, "format");
        return new FPE.Builder (this, format);
    }

    public FPE.Builder getFPEBuilder () throws VeException {
        // The format is deliberately null in this overload.
        return new FPE.Builder (this, null);
    }

    public AES.Builder getAESBuilder () throws VeException {
        return new AES.Builder (this);
    }

    // method to support execution of file data operation
    public SecureFileExecutor getSecureFileExecutor(String logLevel) throws VeException {
        return new SecureFileExecutor (this, logLevel);
    }

    /**
     * Get MD5 digest as defined in RFC 1321.
     *
     * @param in Input data.
     * @return MD5 digest.
     * @throws VeException if in is null or the native digest fails.
     */
    public byte[] getDigestMD5 (byte[] in) throws VeException {
        try {
            if (in == null) {
                throw new VeException ("Parameter value cannot be null: input");
            }
            // An MD5 digest is 16 bytes long.
            return nativeCtx.getDigest (LibraryContextNative.DIGEST_MD5, in);
        }
        catch (VeExceptionNative ven) {
            throw new VeException ( "Failed to create the specified digest"
                                  , ven
                                  , null
                                  );
        }
    } // getDigestMD5


    /**
     * Get SHA1 digest as defined in RFC 3174.
     *
     * @param in Input data.
     * @return SHA1 digest.
     * @throws VeException if in is null or the native digest fails.
     */
    public byte[] getDigestSHA1 (byte[] in) throws VeException {
        try {
            if (in == null) {
                throw new VeException ("Parameter value cannot be null: input");
            }
            // A SHA-1 digest is 20 bytes long.
            return nativeCtx.getDigest (LibraryContextNative.DIGEST_SHA1, in);
        }
        catch (VeExceptionNative ven) {
            throw new VeException ( "Failed to create the specified digest"
                                  , ven
                                  , null
                                  );
        }// end catch
    }// getDigestSHA1

    /**
     * Get SHA224 digest as defined in FIPS 180-2.
     *
     * @param in Input data.
     * @return SHA224 digest.
     * @throws VeException if in is null or the native digest fails.
     */
    public byte[] getDigestSHA224 (byte[] in) throws VeException {
        try {
            if (in == null) {
                throw new VeException ("Parameter value cannot be null: input");
            }
            // A SHA-224 digest is 28 bytes long.
            return nativeCtx.getDigest (LibraryContextNative.DIGEST_SHA224, in);
        }
        catch (VeExceptionNative ven) {
            throw new VeException ( "Failed to create the specified digest"
                                  , ven
                                  , null
                                  );
        }// end catch
    }// getDigestSHA224

    /**
     * Get SHA256 digest as defined in FIPS 180-2.
     *
     * @param in Input data.
     * @return SHA256 digest.
     * @throws VeException if in is null or the native digest fails.
     */
    public byte[] getDigestSHA256 (byte[] in) throws VeException {
        try {
            if (in == null) {
                throw new VeException ("Parameter value cannot be null: input");
            }
            // A SHA-256 digest is 32 bytes long.
            return nativeCtx.getDigest (LibraryContextNative.DIGEST_SHA256, in);
        }
        catch (VeExceptionNative ven) {
            throw new VeException ( "Failed to create the specified digest"
                                   , ven
                                   , null
                                   );
        }// end catch
    }// getDigestSHA256

    /**
     * Get SHA384 digest as defined in FIPS 180-2.
     *
     * @param in Input data.
     * @return SHA384 digest.
     * @throws VeException if in is null or the native digest fails.
     */
    public byte[] getDigestSHA384 (byte[] in) throws VeException {
        try {
            if (in == null) {
                throw new VeException ("Parameter value cannot be null: input");
            }
            // A SHA-384 digest is 48 bytes long.
            return nativeCtx.getDigest (LibraryContextNative.DIGEST_SHA384, in);
        }
        catch (VeExceptionNative ven) {
            throw new VeException ( "Failed to create the specified digest"
                                   , ven
                                   , null
                                   );
        }// end catch
    }// getDigestSHA384

    /**
     * Get SHA512 digest as defined in FIPS 180-2.
     *
     * @param in Input data.
     * @return SHA512 digest.
     * @throws VeException if in is null or the native digest fails.
     */
    public byte[] getDigestSHA512 (byte[] in) throws VeException {
        try {
            if (in == null) {
                throw new VeException ("Parameter value cannot be null: input");
            }
            // A SHA-512 digest is 64 bytes long.
            return nativeCtx.getDigest (LibraryContextNative.DIGEST_SHA512, in);
        }
        catch (VeExceptionNative ven) {
            throw new VeException ( "Failed to create the specified digest"
                                   , ven
                                   , null
                                   );
        }// end catch
    }// getDigestSHA512

    /**
     * Get the policy XML.
     *
     * @return String policy XML
     * @throws VeException if the context was deleted or the native call fails.
     */
    protected String getPolicyXML() throws VeException {
        try {
            // The call goes through getNativeContext, so a deleted context raises VeException
            // here.
            return this.getNativeContext().getPolicyXML();
        }
        catch (VeExceptionNative ven) {
            throw new VeException ( "Failed to retrieve policy xml"
                                  , ven
                                  , null
                                  );
        }// end catch
    }// getPolicyXML

    /**
     * Base64 encode data.
     *
     * @param in              Input data.
     * @param addNewlineChars true / false.
     * @return Base64 string.
     */
    public String base64Encode(byte[] in, boolean addNewlineChars) throws VeException {
        try {
            if (in == null) {
                throw new VeException ("Parameter value cannot be null: dataToEncode");
            }
            // Empty input returns "" without calling the native encoder.
            if (in.length == 0)
                return "";
            else
                return nativeCtx.base64Encode(in, addNewlineChars);
        } catch (VeExceptionNative exc) {
            throw new VeException("Failed to Base64 encode the input data", exc, null);
        }
    }

    /**
     * Base64 decode string.
     *
     * @param in              Base64 string.
     * @param addNewlineChars true / false.
     * @return Decoded data.
     */
    public byte[] base64Decode(String in, boolean addNewlineChars) throws VeException {
        try {
            if (in == null) {
                throw new VeException ("Parameter value cannot be null: dataToDecode");
            }
            // An empty string yields a zero-length array without calling the native decoder.
            if (in.length() == 0)
                return in.getBytes();
            else
                return nativeCtx.base64Decode(in, addNewlineChars);
        } catch (VeExceptionNative exc) {
            throw new VeException("Failed to Base64 decode the input data", exc, null);
        }
    }

    /**
     * Add an FPE to the key warmer using the supplied information.
     *
     * @param builder which defines the FPE keys.
     * @throws VeException taken from the native addition function.
     */
    public void keyWarmerAddFPE(FPE.Builder builder) throws VeException {
        try {
            if (builder == null) {
                throw new VeException ("Parameter value cannot be null: builder");
            }
            // The builder's fields are read at call time. Later changes to that builder do not
            // affect the FPE that has already been added.
            nativeCtx.keyWarmerAddFPE( builder.format
                                     , builder.identity
                                     , builder.sharedSecret
                                     , builder.username
                                     , builder.password
                                     , builder.clientCertificatePath
                                     , builder.clientCertificatePassword
                                     );
        }
        catch (VeExceptionNative exc) {
                throw new VeException("Failed to add FPE key information to the Key Cache Warmer.", exc, null);
        }
    } // keyWarmerAddFPE

    /**
     * Start action of the key warmer. Once you execute this, the FPE's that
     * were added are processed.
     *
     * @throws VeException taken from the native start function.
     */
    public void keyWarmerStart() throws VeException {
        try {
            // Only the FPEs added before this call are processed.
            nativeCtx.keyWarmerStart();
        } catch (VeExceptionNative exc) {
            throw new VeException("Failed to start the Key Cache Warmer.", exc, null);
        }
    } // keyWarmerStart

    /**
     * Get the client authentication token for use with TVS.
     * So far only Kerberos tokens are supported.
     *
     * @return String of the token.
     * @throws VeException taken from the creation of the Kerberos ticket and associated token.
     */
    public String getAuthenticationToken() throws VeException {

        if (!isTruststoreInit) {
            JavaVersion objVer;
            objVer = new JavaVersion();

            // The net rule is that only minor version 8 with subversion2 of at least 151 gets
            // through. For example, 8u144 throws and 8u151 passes. Any other minor version throws,
            // whatever its update number.
            if (objVer.getJavaMinor() != 8
                || objVer.getJavaMinor() < 8
                || objVer.getJavaMinor() > 8
                || (objVer.getJavaMinor() == 8 && objVer.getJavaSubVersion2() < 151))
                throw new VeException("Kerberos authentication is only supported for Java 8 (Update 151 or higher).",
                        new UnsupportedOperationException("Kerberos authentication is only supported for Java 8 (Update 151 or higher)."));
            // The version check and truststore setup run only until one call completes the
            // truststore setup. A rejected version or a failed setup leaves the flag false, so both
            // run again on the next call.
            initTruststore();
            isTruststoreInit = true;
        }
        try {
            // The fall-through district domain name is read once to build the ticket and again to
            // build the token. Native errors are wrapped without a cause, and all other exceptions
            // are wrapped with their cause.
            String ticket = KerberosTicketGenerator.buildTicket(nativeCtx.getPolicyFallThroughDistrictDomainName());
            return KerberosTicketGenerator.getToken(nativeCtx.getPolicyFallThroughDistrictDomainName(), ticket);
        } catch (VeExceptionNative exc) {
            throw new VeException("Failed to obtain Kerberos authentication ticket.", exc, null);
        } catch (Exception exc) {
            throw new VeException("Failed to obtain Kerberos authentication ticket.", exc);
        }
    } // getAuthenticationToken

    /**
     * Reload the client policy.
     *
     * @throws VeException taken by the native library layer.
     */
    public void reloadClientPolicy() throws VeException {

        try {
            nativeCtx.reloadClientPolicy();
        } catch (VeExceptionNative exc) {
            throw new VeException("Failed to reload the client policy.", exc, null);
        }
    } // reloadClientPolicy
}// LibraryContext
