/*
 * Stands in for the native library's library context (see the README): policy, digests, base64,
 * key cache warmer, SST set-up and version, called through the JNI shim in stubs/native.
 */
package com.renralia.securedata.enterprise;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;

final class LibraryContextStandIn
{
	static volatile boolean keyReAuthenticationIsDisabled = false;

	private LibraryContextStandIn()
	{
	}

	private static StandIn.Context context(long libraryPtr) throws VeExceptionNative
	{
		return StandIn.get(libraryPtr, StandIn.Context.class);
	}

	static long createLibraryContext(String policyURL, String policyFilePath, int memoryCacheIsEnabled,
			String fileCachePath, String trustStorePath, int flags, String clientIdProductName,
			String clientIdProductVersion, String clientIdOSName, String clientIdOSVersion, String clientIdDeviceName,
			String clientIdDeviceVersion, String javaVersion, int shortFPEIsAllowed, int nonHardwareRNGIsAllowed,
			int networkTimeout, int diagSSLTrace) throws VeExceptionNative
	{
		return StandIn.register(new StandIn.Context(policyURL, policyFilePath, networkTimeout, shortFPEIsAllowed == 1));
	}

	static void destroyLibraryContext(long libraryPtr) throws VeExceptionNative
	{
		StandIn.destroy(libraryPtr, StandIn.Context.class);
	}

	static void initSST(long libraryPtr, String tableFilePath, String tableFileSharedSecret) throws VeExceptionNative
	{
		StandIn.Context context = context(libraryPtr);
		if (!Files.isReadable(Paths.get(tableFilePath))) {
			throw context.error(ErrorCodes.ERROR_INVALID_ARG, "Cannot read the SST table file " + tableFilePath + ".");
		}
		context.sstIsSetUp = true;
	}

	static String getLastError(long libraryPtr) throws VeExceptionNative
	{
		return context(libraryPtr).lastError;
	}

	static byte[] getDigest(long libraryPtr, int digestType, byte[] in) throws VeExceptionNative
	{
		StandIn.Context context = context(libraryPtr);
		String[] names = { "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512" };
		if (digestType < ConstantsStandIn.DIGEST_MD5() || digestType > ConstantsStandIn.DIGEST_SHA512()) {
			throw context.error(ErrorCodes.ERROR_INVALID_PARAMS, "Unknown digest " + digestType + ".");
		}
		try {
			return MessageDigest.getInstance(names[digestType - ConstantsStandIn.DIGEST_MD5()]).digest(in);
		} catch (Exception e) {
			throw context.error(ErrorCodes.ERROR_GENERAL, e.toString());
		}
	}

	static String getPolicyXML(long libraryPtr) throws VeExceptionNative
	{
		return context(libraryPtr).policy.xml;
	}

	static String base64Encode(long libraryPtr, byte[] in, boolean addNewlineChars) throws VeExceptionNative
	{
		context(libraryPtr);
		return (addNewlineChars ? Base64.getMimeEncoder() : Base64.getEncoder()).encodeToString(in);
	}

	static byte[] base64Decode(long libraryPtr, String in, boolean addNewlineChars) throws VeExceptionNative
	{
		StandIn.Context context = context(libraryPtr);
		try {
			return (addNewlineChars ? Base64.getMimeDecoder() : Base64.getDecoder()).decode(in);
		} catch (IllegalArgumentException e) {
			throw context.error(ErrorCodes.ERROR_INVALID_ENCODING, "The input is not base64: " + e.getMessage());
		}
	}

	static void keyWarmerAddFPE(long libraryPtr, String format, String identity, String sharedSecret, String username,
			String password, String clientCertificatePath, String clientCertificatePassword) throws VeExceptionNative
	{
		StandIn.Context context = context(libraryPtr);
		try {
			context.checkCredentials(sharedSecret, username, password, clientCertificatePath, clientCertificatePassword, null);
			context.format(format);
		} catch (VeExceptionNative e) {
			throw context.error(ErrorCodes.ERROR_KCW_FAILED_TO_ADD_FPE, "Cannot add the FPE to the key cache warmer: " + e.getMessage());
		}
		synchronized (context) {
			context.warmedFPEs.add(new String[] { format, identity });
		}
	}

	static void keyWarmerStart(long libraryPtr) throws VeExceptionNative
	{
		StandIn.Context context = context(libraryPtr);
		synchronized (context) {
			if (context.warmedFPEs.isEmpty()) {
				throw context.error(ErrorCodes.ERROR_KCW_NO_FPE_TO_PROCESS, "No FPE was added to the key cache warmer.");
			}
			for (String[] fpe : context.warmedFPEs) {
				FPEStandIn.key(context, fpe[1], fpe[0], context.format(fpe[0]).currentKeyNumber(), null, null, null, null);
			}
		}
	}

	static String getPolicyFallThroughDistrictDomainName(long libraryPtr) throws VeExceptionNative
	{
		return context(libraryPtr).policy.district;
	}

	static void reloadClientPolicy(long libraryPtr) throws VeExceptionNative
	{
		StandIn.Context context = context(libraryPtr);
		context.policy = context.readPolicy();
	}

	static String getVersion()
	{
		return "1.0.0 (native library stand-in)";
	}

	static int getVersionNumber()
	{
		return 10000;
	}

	static void disableKeyReAuthentication()
	{
		keyReAuthenticationIsDisabled = true;
	}
}
