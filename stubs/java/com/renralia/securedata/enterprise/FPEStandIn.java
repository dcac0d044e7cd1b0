/*
 * Stands in for the native library's FPE (see the README): FF1 of NIST SP 800-38G written here
 * from the standard, eFPE key numbers, masks, batches, mux and tokens, called through the JNI shim
 * in stubs/native.
 */
package com.renralia.securedata.enterprise;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class FPEStandIn
{
	/** One FPE handle: its context, format, identity, token and SST secrets. */
	private static final class Fpe
	{
		final StandIn.Context context;
		final StandIn.Format format;
		final boolean allowNetEmpty;
		final String identity;
		final String sstSharedSecret;
		final String sstMuxKeySharedSecret;
		volatile String authToken;

		Fpe(StandIn.Context context, StandIn.Format format, boolean allowNetEmpty, String identity,
				String sstSharedSecret, String sstMuxKeySharedSecret, String authToken)
		{
			this.context = context;
			this.format = format;
			this.allowNetEmpty = allowNetEmpty;
			this.identity = identity;
			this.sstSharedSecret = sstSharedSecret;
			this.sstMuxKeySharedSecret = sstMuxKeySharedSecret;
			this.authToken = authToken;
		}
	}

	private FPEStandIn()
	{
	}

	private static Fpe fpe(long nativeFpePtr) throws VeExceptionNative
	{
		return StandIn.get(nativeFpePtr, Fpe.class);
	}

	/** The key of one format, identity and key number; the mux and SST inputs where given. */
	static byte[] key(StandIn.Context context, String identity, String format, int keyNumber, String muxKey,
			String muxIdentity, String sstSharedSecret, String sstMuxKeySharedSecret)
	{
		return context.key("FPE", identity, format, keyNumber, muxKey, muxIdentity, sstSharedSecret, sstMuxKeySharedSecret);
	}

	static long createFPE(long libraryContextPtr, int mode, int allowNetEmpty, String format, String identity,
			String sharedSecret, String username, String password, String clientCertificatePath,
			String clientCertificatePassword, String authToken, String sstSharedSecret, String sstMuxKeySharedSecret)
			throws VeExceptionNative
	{
		StandIn.Context context = StandIn.get(libraryContextPtr, StandIn.Context.class);
		context.checkCredentials(sharedSecret, username, password, clientCertificatePath, clientCertificatePassword, authToken);
		StandIn.Format f = context.format(format);
		if ((sstSharedSecret != null || sstMuxKeySharedSecret != null) && !context.sstIsSetUp) {
			throw context.error(ErrorCodes.ERROR_UNSUPPORTED_FOR_SST, "The library context has no SST table.");
		}
		return StandIn.register(new Fpe(context, f, allowNetEmpty == 1, identity, sstSharedSecret, sstMuxKeySharedSecret, authToken));
	}

	static void destroyFPE(long nativeFpePtr) throws VeExceptionNative
	{
		StandIn.destroy(nativeFpePtr, Fpe.class);
	}

	static void downloadSymmetricKey(long libraryContextPtr, String format, String identity, String sharedSecret,
			String username, String password, String clientCertificatePath, String clientCertificatePassword,
			String authToken, String sstSharedSecret) throws VeExceptionNative
	{
		StandIn.Context context = StandIn.get(libraryContextPtr, StandIn.Context.class);
		context.checkCredentials(sharedSecret, username, password, clientCertificatePath, clientCertificatePassword, authToken);
		key(context, identity, format, context.format(format).currentKeyNumber(), null, null, sstSharedSecret, null);
	}

	static String protectWithKeyNumber(long nativeFpePtr, String plaintext, int keyNumber, String authRuleId,
			String muxKey, String muxIdentity) throws VeExceptionNative
	{
		Fpe f = fpe(nativeFpePtr);
		rule(f, authRuleId);
		if (countAlphabet(f, plaintext) == 0) {
			return netEmpty(f, plaintext);
		}
		if (!f.format.efpe) {
			if (keyNumber != 0) {
				throw f.context.error(ErrorCodes.ERROR_EFPE_FORMAT_REQUIRED, "Only an eFPE format takes a key number.");
			}
			return crypt(f, plaintext, f.format.currentKeyNumber(), muxKey, muxIdentity, true);
		}
		int k = keyNumber == 0 ? f.format.currentKeyNumber() : keyNumber;
		if (!f.format.hasKeyNumber(k)) {
			throw f.context.error(ErrorCodes.ERROR_INVALID_KEYNUM, "The format has no key number " + k + ".");
		}
		return f.format.alphabet.charAt(k) + crypt(f, plaintext, k, muxKey, muxIdentity, true);
	}

	static String access(long nativeFpePtr, String ciphertext, String authRuleId, String muxKey, String muxIdentity,
			int applyAuthorizationRules) throws VeExceptionNative
	{
		Fpe f = fpe(nativeFpePtr);
		MaskSettings rule = rule(f, authRuleId);
		int n = countAlphabet(f, ciphertext);
		if (n == 0) {
			return netEmpty(f, ciphertext);
		}
		String body = ciphertext;
		int k = f.format.currentKeyNumber();
		if (f.format.efpe) {
			if (n < 2) {
				throw f.context.error(ErrorCodes.ERROR_TOO_SHORT_FOR_EFPE_KEYNUM, "The ciphertext is too short to hold a key number.");
			}
			int at = 0;
			while (f.format.alphabet.indexOf(ciphertext.charAt(at)) < 0) {
				at++;
			}
			k = f.format.alphabet.indexOf(ciphertext.charAt(at));
			if (k == 0) {
				throw f.context.error(ErrorCodes.ERROR_INVALID_KEYNUM_ZERO, "The ciphertext holds key number 0.");
			}
			if (!f.format.hasKeyNumber(k)) {
				throw f.context.error(ErrorCodes.ERROR_INVALID_KEYNUM, "The format has no key number " + k + ".");
			}
			body = ciphertext.substring(0, at) + ciphertext.substring(at + 1);
		}
		String plaintext = crypt(f, body, k, muxKey, muxIdentity, false);
		if (applyAuthorizationRules != 1 && !f.context.policy.returnMaskedValueOnAccess) {
			return plaintext;
		}
		if (rule == null && f.format.mask != null) {
			rule = f.context.policy.masks.get(f.format.mask);
		}
		if (rule == null) {
			throw f.context.error(ErrorCodes.ERROR_MASKING_NOT_CONFIGURED, "No mask is configured for format " + f.format.name + ".");
		}
		return mask(f, plaintext, rule.getMaskCharacter(), rule.getShowLeading(), rule.getShowTrailing());
	}

	static String getFullIdentity(long nativeFpePtr) throws VeExceptionNative
	{
		Fpe f = fpe(nativeFpePtr);
		return (f.identity == null ? "" : f.identity) + "/" + f.format.name + "@" + f.context.policy.district;
	}

	static int isReturnMaskedValueOnAccess(long nativeFpePtr) throws VeExceptionNative
	{
		return fpe(nativeFpePtr).context.policy.returnMaskedValueOnAccess ? 1 : 0;
	}

	static MaskSettings[] getCustomMasks(long nativeFpePtr) throws VeExceptionNative
	{
		return fpe(nativeFpePtr).context.policy.masks.values().toArray(new MaskSettings[0]);
	}

	static byte[] applyCustomMask(long nativeFpePtr, byte[] text, int maskCharacter, int showLeading, int showTrailing)
			throws VeExceptionNative
	{
		Fpe f = fpe(nativeFpePtr);
		return mask(f, new String(text, StandardCharsets.UTF_8), maskCharacter, showLeading, showTrailing)
				.getBytes(StandardCharsets.UTF_8);
	}

	static String[] protectDataRanges(long nativeFpePtr, String[] plaintexts) throws VeExceptionNative
	{
		String[] result = new String[plaintexts.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = protectWithKeyNumber(nativeFpePtr, plaintexts[i], 0, null, null, null);
		}
		return result;
	}

	static String[] accessDataRanges(long nativeFpePtr, String[] ciphertexts) throws VeExceptionNative
	{
		String[] result = new String[ciphertexts.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = access(nativeFpePtr, ciphertexts[i], null, null, null, 0);
		}
		return result;
	}

	static int[] getKeyNumbers(long nativeFpePtr) throws VeExceptionNative
	{
		return fpe(nativeFpePtr).format.keyNumbers.clone();
	}

	static int getCurrentKeyNumber(long nativeFpePtr) throws VeExceptionNative
	{
		return fpe(nativeFpePtr).format.currentKeyNumber();
	}

	static void setAuthenticationToken(long nativeFpePtr, String authenticationToken) throws VeExceptionNative
	{
		fpe(nativeFpePtr).authToken = authenticationToken;
	}

	/** The mask rule that authRuleId names, null where none is given. */
	private static MaskSettings rule(Fpe f, String authRuleId) throws VeExceptionNative
	{
		if (authRuleId == null) {
			return null;
		}
		MaskSettings rule = f.context.policy.masks.get(authRuleId);
		if (rule == null) {
			throw f.context.error(ErrorCodes.ERROR_AUTHORIZATION_DENIED, "The policy has no rule " + authRuleId + ".");
		}
		return rule;
	}

	private static int countAlphabet(Fpe f, String text)
	{
		int n = 0;
		for (int i = 0; i < text.length(); i++) {
			if (f.format.alphabet.indexOf(text.charAt(i)) >= 0) {
				n++;
			}
		}
		return n;
	}

	private static String netEmpty(Fpe f, String text) throws VeExceptionNative
	{
		if (!f.allowNetEmpty) {
			throw f.context.error(ErrorCodes.ERROR_HV_NET_EMPTY, "The value holds no character of the format's alphabet.");
		}
		return text;
	}

	/** Keeps the first showLeading and last showTrailing alphabet characters and masks the others. */
	private static String mask(Fpe f, String text, int maskCharacter, int showLeading, int showTrailing)
	{
		int n = countAlphabet(f, text);
		StringBuilder result = new StringBuilder();
		for (int i = 0, j = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (f.format.alphabet.indexOf(c) < 0) {
				result.append(c);
			} else if (j++ < showLeading || j > n - showTrailing) {
				result.append(c);
			} else {
				result.appendCodePoint(maskCharacter);
			}
		}
		return result.toString();
	}

	/** FF1 over the value's alphabet characters as one numeral string; other characters stay put. */
	private static String crypt(Fpe f, String text, int keyNumber, String muxKey, String muxIdentity, boolean encrypt)
			throws VeExceptionNative
	{
		String alphabet = f.format.alphabet;
		int radix = alphabet.length();
		int[] numerals = new int[countAlphabet(f, text)];
		for (int i = 0, j = 0; i < text.length(); i++) {
			int digit = alphabet.indexOf(text.charAt(i));
			if (digit >= 0) {
				numerals[j++] = digit;
			}
		}
		if (numerals.length < 2
				|| (!f.context.shortFPEIsAllowed && BigInteger.valueOf(radix).pow(numerals.length).compareTo(BigInteger.valueOf(1000000)) < 0)) {
			throw f.context.error(ErrorCodes.ERROR_FPE_INPUT_LENGTH_TOO_SHORT, "The value is too short for FPE.");
		}
		byte[] key = key(f.context, f.identity, f.format.name, keyNumber, muxKey, muxIdentity, f.sstSharedSecret, f.sstMuxKeySharedSecret);
		int[] result = ff1(key, radix, numerals, encrypt);
		StringBuilder out = new StringBuilder(text);
		for (int i = 0, j = 0; i < text.length(); i++) {
			if (alphabet.indexOf(text.charAt(i)) >= 0) {
				out.setCharAt(i, alphabet.charAt(result[j++]));
			}
		}
		return out.toString();
	}

	/** FF1 (NIST SP 800-38G, algorithms 7 and 8) with an empty tweak. */
	static int[] ff1(byte[] key, int radix, int[] x, boolean encrypt)
	{
		try {
			Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			int n = x.length;
			int u = n / 2;
			int v = n - u;
			BigInteger r = BigInteger.valueOf(radix);
			int b = (r.pow(v).subtract(BigInteger.ONE).bitLength() + 7) / 8;
			int d = 4 * ((b + 3) / 4) + 4;
			// P ends in a tweak length of 0, and Q holds no tweak bytes, so every call here runs
			// FF1 with an empty tweak. FF1 as the standard defines it takes a tweak from the
			// caller, and a different tweak gives a different output.
			byte[] p = { 1, 2, 1, (byte) (radix >> 16), (byte) (radix >> 8), (byte) radix, 10, (byte) u,
					(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 0, 0 };
			int[] a = Arrays.copyOfRange(x, 0, u);
			int[] c = Arrays.copyOfRange(x, u, n);
			for (int step = 0; step < 10; step++) {
				int i = encrypt ? step : 9 - step;
				// Q = [0]^((-b-1) mod 16) || [i] || [NUM(B)]^b, with B the half that goes into the round.
				byte[] q = new byte[Math.floorMod(-b - 1, 16) + 1 + b];
				q[q.length - b - 1] = (byte) i;
				byte[] num = num(encrypt ? c : a, r).toByteArray();
				int len = Math.min(num.length, b);
				System.arraycopy(num, num.length - len, q, q.length - len, len);
				// R = PRF(P || Q), a CBC-MAC with a zero IV.
				byte[] y = aes.doFinal(p);
				for (int at = 0; at < q.length; at += 16) {
					for (int k = 0; k < 16; k++) {
						y[k] ^= q[at + k];
					}
					y = aes.doFinal(y);
				}
				// S = the first d bytes of R || CIPH(R xor [1]^16) || CIPH(R xor [2]^16) ...
				byte[] s = new byte[d];
				for (int j = 0; j * 16 < d; j++) {
					byte[] block = y.clone();
					if (j > 0) {
						block[15] ^= (byte) j;
						block = aes.doFinal(block);
					}
					System.arraycopy(block, 0, s, j * 16, Math.min(16, d - j * 16));
				}
				int m = i % 2 == 0 ? u : v;
				BigInteger modulus = r.pow(m);
				BigInteger sum = encrypt ? num(a, r).add(new BigInteger(1, s)) : num(c, r).subtract(new BigInteger(1, s));
				int[] next = str(sum.mod(modulus), r, m);
				if (encrypt) {
					a = c;
					c = next;
				} else {
					c = a;
					a = next;
				}
			}
			int[] result = Arrays.copyOf(a, n);
			System.arraycopy(c, 0, result, u, v);
			return result;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static BigInteger num(int[] numerals, BigInteger radix)
	{
		BigInteger value = BigInteger.ZERO;
		for (int numeral : numerals) {
			value = value.multiply(radix).add(BigInteger.valueOf(numeral));
		}
		return value;
	}

	private static int[] str(BigInteger value, BigInteger radix, int m)
	{
		int[] numerals = new int[m];
		for (int i = m - 1; i >= 0; i--) {
			BigInteger[] qr = value.divideAndRemainder(radix);
			numerals[i] = qr[1].intValue();
			value = qr[0];
		}
		return numerals;
	}
}
