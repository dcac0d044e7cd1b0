/*
 * Tests AES objects from a fresh context. A new context is built for each test method, because
 * JUnit makes a new instance for each one, and it is freed in @After. The tests cover both modes
 * and each kind of credential, the failure codes for tampered or short ciphertext, and the rule
 * that a built object keeps its settings.
 */
package com.renralia.securedata.enterprise;

import static com.renralia.securedata.enterprise.LibraryContextTest.errorCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Test;

public class AESTest
{
	private final LibraryContext context;

	public AESTest() throws VeException
	{
		context = new LibraryContext.Builder().setPolicyFilePath(LibraryContextTest.POLICY).build();
	}

	@After
	public void delete()
	{
		context.delete();
	}

	@Test
	public void protectAndAccessInBothModes() throws VeException
	{
		// EMES is given an identity, which it embeds in each ciphertext; CBC uses username and
		// password and embeds none.
		AES emes = context.getAESBuilder().setEMES().setSharedSecret("s3cret").setIdentity("a@example.test").build();
		AES cbc = context.getAESBuilder().setCBC().setUsernamePassword("alice", "wonderland").build();
		for (String text : new String[] { "hello", "a longer value of more than one AES block" }) {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			byte[] ciphertext = emes.protect(data);
			assertArrayEquals(data, emes.access(ciphertext));
			assertEquals("a@example.test", emes.getEmbeddedIdentity(ciphertext));
			assertArrayEquals(data, cbc.access(cbc.protect(data)));
			// Without an embedded identity, CBC reports the empty string rather than throwing.
			assertEquals("", cbc.getEmbeddedIdentity(cbc.protect(data)));
		}
		byte[] empty = new byte[0];
		// Empty input comes back as the very same array, not a new empty one.
		assertSame(empty, emes.protect(empty));
		assertThrows(VeException.class, () -> cbc.protect(null));

		byte[] changed = emes.protect(new byte[] { 1, 2, 3 });
		// Flipping the lowest bit of the last byte tampers with the ciphertext; access must report
		// ERROR_BAD_DATA.
		changed[changed.length - 1] ^= 1;
		assertEquals(ErrorCodes.ERROR_BAD_DATA, errorCode(() -> emes.access(changed)));
		// Two bytes are too few to be a ciphertext, so reading an identity from them also gives
		// ERROR_BAD_DATA.
		assertEquals(ErrorCodes.ERROR_BAD_DATA, errorCode(() -> emes.getEmbeddedIdentity(new byte[] { 9, 9 })));
		emes.delete();
		cbc.delete();
	}

	@Test
	public void wrongCredentialIsRefused()
	{
		VeException e = assertThrows(VeException.class,
				() -> context.getAESBuilder().setUsernamePassword("alice", "wrong").build().protect(new byte[] { 1 }));
		// The message is the wrapper's own, while the code comes from the native failure it wraps.
		assertEquals("Failed to create new shared object for AES protection operations.", e.getMessage());
		assertEquals(ErrorCodes.ERROR_AUTHORIZATION_DENIED, e.getErrorCode());
	}

	@Test
	public void poolKeepsTheBuiltSettingsAndOutlivesFailedCreations() throws Exception
	{
		AES.Builder builder = context.getAESBuilder().setSharedSecret("s3cret");
		AES aes = builder.build();
		// Changing the builder after build must not reach the AES object already built.
		builder.setSharedSecret("wrong");
		byte[] data = { 1, 2, 3 };
		assertArrayEquals(data, aes.access(aes.protect(data)));

		Path certificate = Files.createTempDirectory("aes").resolve("client.p12");
		AES byCertificate = context.getAESBuilder().setClientCertificate(certificate.toString(), "pw").build();
		// The certificate file does not exist yet, so every attempt fails; after 1000 failures,
		// writing an empty PKCS12 store to that path lets the same object succeed.
		for (int i = 0; i < 1000; i++) {
			assertEquals(ErrorCodes.ERROR_CLIENTCERT_INVALID_RESOURCE, errorCode(() -> byCertificate.protect(data)));
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		try (OutputStream out = Files.newOutputStream(certificate)) {
			store.store(out, "pw".toCharArray());
		}
		assertArrayEquals(data, byCertificate.access(byCertificate.protect(data)));
		Files.delete(certificate);
		Files.delete(certificate.getParent());
	}
}
