/*
 * Stands in for the native library's AES (see the README): the ciphertext carries a header with
 * the identity, then a random IV and AES-CBC (PKCS#5) or AES-GCM under the key of that identity.
 * Called through the JNI shim in stubs/native.
 */
package com.renralia.securedata.enterprise;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AESStandIn
{
	private static final byte HEADER_FORMAT = 1;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** One AES handle: its context, algorithm and identity. */
	private static final class Aes
	{
		final StandIn.Context context;
		final long algorithm;
		final String identity;

		Aes(StandIn.Context context, long algorithm, String identity)
		{
			this.context = context;
			this.algorithm = algorithm;
			this.identity = identity == null ? "" : identity;
		}
	}

	/** What the header of a ciphertext says, and where its IV starts. */
	private static final class Header
	{
		final long algorithm;
		final String identity;
		final ByteBuffer rest;

		Header(Aes aes, byte[] ciphertext) throws VeExceptionNative
		{
			rest = ByteBuffer.wrap(ciphertext);
			long alg = 0;
			String id = null;
			try {
				if (rest.get() == HEADER_FORMAT) {
					alg = rest.get();
					byte[] bytes = new byte[rest.getShort()];
					rest.get(bytes);
					id = new String(bytes, StandardCharsets.UTF_8);
				}
			} catch (RuntimeException e) {
				alg = 0;
			}
			if (!isAlgorithm(alg)) {
				throw aes.context.error(ErrorCodes.ERROR_BAD_DATA, "The ciphertext is malformed.");
			}
			algorithm = alg;
			identity = id;
		}
	}

	private AESStandIn()
	{
	}

	private static boolean isAlgorithm(long algorithm)
	{
		return algorithm == ConstantsStandIn.VE_IBSE_AES_EMES() || algorithm == ConstantsStandIn.VE_IBSE_AES_CBC();
	}

	private static Aes aes(long aesPtr) throws VeExceptionNative
	{
		return StandIn.get(aesPtr, Aes.class);
	}

	/** EMES is AES-GCM with a 12-byte IV, CBC is AES-CBC with PKCS#5 padding and a 16-byte IV. */
	private static Cipher cipher(StandIn.Context context, long algorithm, String identity, int mode, byte[] iv)
			throws GeneralSecurityException
	{
		SecretKeySpec key = new SecretKeySpec(context.key("AES", identity), "AES");
		boolean emes = algorithm == ConstantsStandIn.VE_IBSE_AES_EMES();
		Cipher cipher = Cipher.getInstance(emes ? "AES/GCM/NoPadding" : "AES/CBC/PKCS5Padding");
		cipher.init(mode, key, emes ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
		return cipher;
	}

	private static int ivLength(long algorithm)
	{
		return algorithm == ConstantsStandIn.VE_IBSE_AES_EMES() ? 12 : 16;
	}

	static long createAES(long libraryPtr, int mode, long algorithm, String identity, String sharedSecret,
			String username, String password, String clientCertificatePath, String clientCertificatePassword)
			throws VeExceptionNative
	{
		StandIn.Context context = StandIn.get(libraryPtr, StandIn.Context.class);
		context.checkCredentials(sharedSecret, username, password, clientCertificatePath, clientCertificatePassword, null);
		if (!isAlgorithm(algorithm)) {
			throw context.error(ErrorCodes.ERROR_INVALID_ALGORITHM, "Unknown AES algorithm " + algorithm + ".");
		}
		return StandIn.register(new Aes(context, algorithm, identity));
	}

	static void destroyAES(long aesPtr) throws VeExceptionNative
	{
		StandIn.destroy(aesPtr, Aes.class);
	}

	static byte[] protect(long aesPtr, byte[] plaintext) throws VeExceptionNative
	{
		Aes aes = aes(aesPtr);
		byte[] id = aes.identity.getBytes(StandardCharsets.UTF_8);
		byte[] iv = new byte[ivLength(aes.algorithm)];
		RANDOM.nextBytes(iv);
		try {
			byte[] body = cipher(aes.context, aes.algorithm, aes.identity, Cipher.ENCRYPT_MODE, iv).doFinal(plaintext);
			return ByteBuffer.allocate(4 + id.length + iv.length + body.length).put(HEADER_FORMAT)
					.put((byte) aes.algorithm).putShort((short) id.length).put(id).put(iv).put(body).array();
		} catch (GeneralSecurityException e) {
			throw aes.context.error(ErrorCodes.ERROR_GENERAL, e.toString());
		}
	}

	static byte[] access(long aesPtr, byte[] ciphertext) throws VeExceptionNative
	{
		Aes aes = aes(aesPtr);
		Header header = new Header(aes, ciphertext);
		try {
			byte[] iv = new byte[ivLength(header.algorithm)];
			header.rest.get(iv);
			byte[] body = new byte[header.rest.remaining()];
			header.rest.get(body);
			return cipher(aes.context, header.algorithm, header.identity, Cipher.DECRYPT_MODE, iv).doFinal(body);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw aes.context.error(ErrorCodes.ERROR_BAD_DATA, "The ciphertext cannot be decrypted.");
		}
	}

	static String getEmbeddedIdentity(long aesPtr, byte[] ciphertext) throws VeExceptionNative
	{
		return new Header(aes(aesPtr), ciphertext).identity;
	}
}
