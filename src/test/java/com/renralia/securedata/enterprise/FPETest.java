/*
 * Tests FPE objects built from a fresh context for each test. Most tests use shared secret
 * "s3cret" through the fpe helper. They cover format-preserving round trips, key numbers, masking
 * by identity rule, data ranges, mux values, SST secrets, token refresh, pooled native objects,
 * and short or empty inputs. Failures are checked by native error code through
 * LibraryContextTest.errorCode.
 */
package com.renralia.securedata.enterprise;

import static com.renralia.securedata.enterprise.LibraryContextTest.errorCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class FPETest
{
	/**
	 * Two values in SSN layout, three digits, dash, two digits, dash, four digits, used as
	 * plaintext throughout.
	 */
	private static final String[] SSNS = { "123-45-6789", "987-65-4321" };

	private final LibraryContext context;

	public FPETest() throws VeException
	{
		context = new LibraryContext.Builder().setPolicyFilePath(LibraryContextTest.POLICY).build();
	}

	@After
	public void delete()
	{
		context.delete();
	}

	/**
	 * Builds an FPE for the given format with the shared secret the policy accepts.
	 */
	private FPE fpe(String format) throws VeException
	{
		return context.getFPEBuilder(format).setSharedSecret("s3cret").build();
	}

	@Test
	public void protectAndAccessKeepTheFormat() throws VeException
	{
		FPE bySecret = fpe("SSN");
		FPE byPassword = context.getFPEBuilder().setFormat("SSN").setUsernamePassword("alice", "wonderland").build();
		for (String ssn : SSNS) {
			String ciphertext = bySecret.protect(ssn);
			// The ciphertext keeps the layout: digits stay digits and the dashes stay where they
			// were.
			assertTrue(ciphertext.matches("\\d{3}-\\d{2}-\\d{4}"));
			assertNotEquals(ssn, ciphertext);
			assertEquals(ssn, bySecret.access(ciphertext));
			assertEquals(ssn, byPassword.access(byPassword.protect(ssn)));
		}
		// The empty string comes back empty, while null is refused.
		assertEquals("", bySecret.protect(""));
		assertThrows(VeException.class, () -> bySecret.protect(null));
		// No format was set, so build is refused.
		assertThrows(VeException.class, () -> context.getFPEBuilder().setSharedSecret("s3cret").build());

		// A wrong secret still builds; the failure appears at the first protect, with the
		// wrapper's message and the native authorisation code.
		VeException e = assertThrows(VeException.class,
				() -> context.getFPEBuilder("SSN").setSharedSecret("wrong").build().protect(SSNS[0]));
		assertEquals("Failed to create new shared object for FPE protection operations.", e.getMessage());
		assertEquals(ErrorCodes.ERROR_AUTHORIZATION_DENIED, e.getErrorCode());

		FPE.Builder builder = context.getFPEBuilder("SSN").setSharedSecret("s3cret");
		FPE built = builder.build();
		// Changing the builder afterwards leaves the built object working with the old secret.
		builder.setSharedSecret("wrong");
		assertEquals(SSNS[0], built.access(built.protect(SSNS[0])));
		bySecret.delete();
		byPassword.delete();
	}

	@Test
	public void keyNumbersFollowThePolicy() throws VeException
	{
		FPE ssn = fpe("SSN");
		FPE cc = fpe("CC");
		// The policy gives SSN keys 1 and 2, and CC a current key of 3.
		assertArrayEquals(new int[] { 1, 2 }, ssn.getKeyNumbers());
		assertEquals(3, cc.getCurrentKeyNumber());
		for (String card : new String[] { "4111111111111111", "5500-0000-0000-0004" }) {
			String older = cc.protectWithKeyNumber(card, 1);
			// Protecting under an older key adds one character, so a 16-digit card becomes 17
			// characters, and access still recovers it.
			assertEquals(card.length() + 1, older.length());
			assertEquals(card, cc.access(older));
			assertEquals(card, cc.access(cc.protect(card)));
		}
		assertEquals(ErrorCodes.ERROR_INVALID_KEYNUM, errorCode(() -> cc.protectWithKeyNumber("4111111111111111", 4)));
		// A 17-character value starting with 0 draws ERROR_INVALID_KEYNUM_ZERO; key 4 is beyond
		// the policy's keys and draws ERROR_INVALID_KEYNUM.
		assertEquals(ErrorCodes.ERROR_INVALID_KEYNUM_ZERO, errorCode(() -> cc.access("04111111111111111")));
		// Key number 0 is refused by a VeException that carries no native code, so errorCode
		// returns 0.
		assertEquals(0, errorCode(() -> cc.protectWithKeyNumber("4111111111111111", 0)));
		// Key-numbered protection under an identity rule needs an eFPE format, which SSN is not.
		assertEquals(ErrorCodes.ERROR_EFPE_FORMAT_REQUIRED, errorCode(() -> ssn.protectWithKeyNumber(SSNS[0], 1, "last4")));
	}

	@Test
	public void maskedAccess() throws VeException
	{
		FPE ssn = fpe("SSN");
		FPE cc = fpe("CC");
		for (String value : SSNS) {
			String ciphertext = ssn.protect(value, "last4");
			// The mask keeps the last four digits, so "123-45-6789" gives "***-**-6789", since
			// substring(7) is "6789".
			assertEquals("***-**-" + value.substring(7), ssn.accessMasked(ciphertext));
			assertEquals("***-**-" + value.substring(7), ssn.accessCustomMasked(ciphertext, "last4"));
			assertEquals(value, ssn.access(ciphertext, "last4"));
		}
		String card = cc.protect("4111111111111111");
		// Under rule last4 a 16-digit card shows twelve stars and its last four digits.
		assertEquals("************1111", cc.accessMasked(card, "last4"));
		// CC has no default mask, and the unknown rule "none" is refused authorisation.
		assertEquals(ErrorCodes.ERROR_MASKING_NOT_CONFIGURED, errorCode(() -> cc.accessMasked(card)));
		assertEquals(ErrorCodes.ERROR_AUTHORIZATION_DENIED, errorCode(() -> cc.accessMasked(card, "none")));

		List<MaskSettings> masks = ssn.getCustomMasks();
		assertEquals(1, masks.size());
		assertEquals("last4", masks.get(0).getAuthRuleId());
		// The SSN format has one custom mask, and plain access still returns clear text.
		assertFalse(ssn.isReturnMaskedValueOnAccess());
		VeException e = assertThrows(VeException.class, () -> ssn.accessCustomMasked(ssn.protect(SSNS[0]), "none"));
		assertEquals("Failed to lookup mask information for identity authorization rule: none.", e.getMessage());
	}

	@Test
	public void dataRangesRoundTrip() throws VeException
	{
		FPE ssn = fpe("SSN");
		String[] ciphertexts = ssn.protectDataRanges(SSNS);
		// Each element of the range output equals a single protect of the same value.
		assertEquals(ssn.protect(SSNS[1]), ciphertexts[1]);
		assertArrayEquals(SSNS, ssn.accessDataRanges(ciphertexts));
		// A one-element array is refused by protectDataRanges, and an empty one by
		// accessDataRanges.
		assertThrows(VeException.class, () -> ssn.protectDataRanges(new String[] { SSNS[0] }));
		assertThrows(VeException.class, () -> ssn.accessDataRanges(new String[0]));
	}

	@Test
	public void muxRoundTrip() throws VeException
	{
		FPE text = fpe("TEXT");
		for (String value : new String[] { "Hello World", "alice@example.test" }) {
			// The mux key and ID both change the result: it differs from plain protect and from
			// the same value under another ID.
			String muxed = text.protectWithMux(value, "mux key", "tenant-1");
			assertNotEquals(text.protect(value), muxed);
			assertNotEquals(text.protectWithMux(value, "mux key", "tenant-2"), muxed);
			assertEquals(value, text.accessWithMux(muxed, "mux key", "tenant-1"));
		}
		// A fresh FPE for the same format and secret can undo mux protection given the same key
		// and ID.
		String ssn = fpe("SSN").protectWithMux(SSNS[0], "k", "i");
		assertEquals("***-**-6789", fpe("SSN").accessMaskedWithMux(ssn, "k", "i"));
		assertEquals("***-**-6789", fpe("SSN").accessCustomMaskedWithMux(ssn, "k", "i", "last4"));
	}

	@Test
	public void identityAndKeyDownload() throws VeException
	{
		FPE a = context.getFPEBuilder("SSN").setSharedSecret("s3cret").setIdentity("a@example.test").build();
		FPE b = context.getFPEBuilder("SSN").setSharedSecret("s3cret").setIdentity("b@example.test").build();
		// The full identity is the set identity, a slash, the format name, and the policy's
		// domain.
		assertEquals("a@example.test/SSN@example.test", a.getFullIdentity());
		assertNotEquals(a.protect(SSNS[0]), b.protect(SSNS[0]));
		a.downloadSymmetricKey();
		// IBAN is not a format the policy defines, so no key can be downloaded.
		assertEquals(ErrorCodes.ERROR_UNRECOGNIZED_PREDEFINED_FORMAT, errorCode(fpe("IBAN")::downloadSymmetricKey));
	}

	@Test
	public void sstSharedSecretsNeedTheTable() throws VeException
	{
		FPE.Builder builder = context.getFPEBuilder("SSN").setSharedSecret("s3cret").setSSTSharedSecret("sst");
		// An SST secret without a table in the context builds, but fails at the first protect.
		assertEquals(ErrorCodes.ERROR_UNSUPPORTED_FOR_SST, errorCode(() -> builder.build().protect(SSNS[0])));

		LibraryContext.Builder sst = new LibraryContext.Builder().setPolicyFilePath(LibraryContextTest.POLICY)
				.setSSTTableFileSharedSecret("table secret");
		// The table path only has to name a readable file, so the policy file serves.
		LibraryContext withTable = sst.setSSTTableFile(LibraryContextTest.POLICY).build();
		FPE fpe = withTable.getFPEBuilder("SSN").setSharedSecret("s3cret").setSSTSharedSecret("sst").build();
		String ciphertext = fpe.protect(SSNS[0]);
		// With the table, the ciphertext differs from the one made without SST, and access still
		// reverses it.
		assertNotEquals(fpe("SSN").protect(SSNS[0]), ciphertext);
		assertEquals(SSNS[0], fpe.access(ciphertext));
		withTable.delete();
	}

	@Test
	public void tokenCanBeRefreshed() throws VeException
	{
		FPE byToken = context.getFPEBuilder("SSN").setAuthenticationToken("token-1").build();
		String ciphertext = byToken.protect(SSNS[0]);
		// The new token replaces the old one on the built object, and both old and new ciphertexts
		// work.
		byToken.setAuthenticationToken("token-2");
		assertEquals(SSNS[0], byToken.access(ciphertext));
		assertEquals(SSNS[1], byToken.access(byToken.protect(SSNS[1])));
		// An FPE authorised by a shared secret refuses a token.
		assertThrows(VeException.class, () -> fpe("SSN").setAuthenticationToken("token-2"));
		assertNotEquals(context.getFPEBuilder("SSN").setAuthenticationToken("token-1"),
				context.getFPEBuilder("SSN").setAuthenticationToken("token-2"));
	}

	@Test
	public void pooledAndSharedNatives() throws VeException
	{
		FPE ssn = fpe("SSN");
		// With recycling on, each acquired FPE_MT holds its own native protect object.
		FPE.FPE_MT first = (FPE.FPE_MT) ssn.mtAcquire();
		FPE.FPE_MT second = (FPE.FPE_MT) ssn.mtAcquire();
		assertNotSame(first.tk_protect, second.tk_protect);
		assertEquals(SSNS[0], second.access(first.protect(SSNS[0])));
		first.mtRelease();
		second.mtRelease();

		LibraryContext.disableKeyReAuthentication();
		try {
			FPE shared = fpe("SSN");
			first = (FPE.FPE_MT) shared.mtAcquire();
			second = (FPE.FPE_MT) shared.mtAcquire();
			// After disableKeyReAuthentication, both acquisitions share one native protect object
			// and one native access object.
			assertSame(first.tk_protect, second.tk_protect);
			assertSame(first.tk_access, second.tk_access);
			assertEquals(SSNS[1], shared.access(shared.protect(SSNS[1])));
			shared.delete();
		} finally {
			// disableFpeRecycle is static and lives for the whole JVM, so it is reset here to keep
			// later tests from seeing it.
			LibraryContext.disableFpeRecycle = false;
		}
	}

	@Test
	public void shortAndNetEmptyValues() throws VeException
	{
		// Four digits are too short for SSN by default; allowShortFPE lets four and two digits
		// through, but one is still too short.
		assertEquals(ErrorCodes.ERROR_FPE_INPUT_LENGTH_TOO_SHORT, errorCode(() -> fpe("SSN").protect("1234")));
		LibraryContext shortAllowed = new LibraryContext.Builder().setPolicyFilePath(LibraryContextTest.POLICY)
				.allowShortFPE(true).build();
		FPE ssn = shortAllowed.getFPEBuilder("SSN").setSharedSecret("s3cret").build();
		for (String pin : new String[] { "1234", "12" }) {
			String ciphertext = ssn.protect(pin);
			assertEquals(pin, ssn.access(ciphertext));
		}
		assertEquals(ErrorCodes.ERROR_FPE_INPUT_LENGTH_TOO_SHORT, errorCode(() -> ssn.protect("1")));
		shortAllowed.delete();

		// A value with no digits, such as "---", is returned unchanged unless allowNetEmpty(false)
		// is set, which makes it ERROR_HV_NET_EMPTY.
		assertEquals("---", fpe("SSN").protect("---"));
		FPE strict = context.getFPEBuilder("SSN").setSharedSecret("s3cret").allowNetEmpty(false).build();
		assertEquals(ErrorCodes.ERROR_HV_NET_EMPTY, errorCode(() -> strict.protect("---")));
	}
}
