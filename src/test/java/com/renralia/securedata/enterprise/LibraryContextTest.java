/*
 * Tests LibraryContext. A fresh context is built from the policy file for each test and deleted
 * afterwards. The tests cover settings output, loading by URL, use after delete, native failure
 * codes, digests, Base64, policy reload, the key warmer, Kerberos tokens and SST tables. The hex
 * and errorCode helpers are also used by the AES and FPE tests.
 */
package com.renralia.securedata.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class LibraryContextTest
{
	/**
	 * A relative path, resolved against the JVM's working directory.
	 */
	static final String POLICY = "stubs/policy.xml";

	private final LibraryContext context;

	public LibraryContextTest() throws VeException
	{
		context = new LibraryContext.Builder().setPolicyFilePath(POLICY).build();
	}

	@After
	public void delete()
	{
		context.delete();
	}

	static String hex(byte[] bytes)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}

	/**
	 * Fails the test unless a VeException is thrown, and returns its native code, which is 0 when
	 * none was wrapped.
	 */
	static int errorCode(ThrowingRunnable call)
	{
		return assertThrows(VeException.class, call).getErrorCode();
	}

	@Test
	public void contextFromFileOrUrlShowsItsSettingsAndRefusesUseAfterDelete() throws Exception
	{
		// toString prints each setting left-aligned to a fixed column, one per line.
		assertTrue(context.toString().contains("policyFilePath          = " + POLICY + "\n"));

		// A file URI lets the URL loading path read the same policy without a server.
		String url = new File(POLICY).toURI().toString();
		LibraryContext fromUrl = new LibraryContext.Builder().setPolicyURL(url).setNetworkTimeout(5).build();
		assertTrue(fromUrl.toString().contains("policyURL               = " + url + "\n"));
		assertTrue(fromUrl.getPolicyXML().contains("district=\"example.test\""));
		fromUrl.delete();
		// After delete, the wrapper refuses the call before any native call.
		VeException e = assertThrows(VeException.class, fromUrl::getPolicyXML);
		assertTrue(e.getMessage().contains("delete method has already been called"));
	}

	@Test
	public void contextWithoutPolicyIsRefused()
	{
		// A builder without a policy fails at build with ERROR_NO_POLICY.
		VeException e = assertThrows(VeException.class, () -> new LibraryContext.Builder().build());
		assertEquals("Failed to instantiate LibraryContext object.", e.getMessage());
		assertEquals(ErrorCodes.ERROR_NO_POLICY, e.getErrorCode());
		// Port 1 on the loopback address refuses the connection, giving ERROR_NETWORK_CONNECT.
		assertEquals(ErrorCodes.ERROR_NETWORK_CONNECT,
				errorCode(() -> new LibraryContext.Builder().setPolicyURL("http://127.0.0.1:1/policy.xml").build()));
	}

	@Test
	public void versionComesFromTheLibrary()
	{
		assertEquals("1.0.0 (native library stand-in)", LibraryContext.getVersion());
		assertEquals(10000, LibraryContext.getVersionNumber());
	}

	@Test
	public void digestsOfAbc() throws VeException
	{
		byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
		// These are the published test digests of "abc" for each algorithm.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(context.getDigestMD5(abc)));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(context.getDigestSHA1(abc)));
		assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", hex(context.getDigestSHA224(abc)));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(context.getDigestSHA256(abc)));
		assertEquals("cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7",
				hex(context.getDigestSHA384(abc)));
		assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
				+ "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", hex(context.getDigestSHA512(abc)));
	}

	@Test
	public void base64WithAndWithoutLineBreaks() throws VeException
	{
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			// The cast wraps the product, so i = 37 gives 259 and stores 3.
			data[i] = (byte) (i * 7);
		}
		String lines = context.base64Encode(data, true);
		String plain = context.base64Encode(data, false);
		// 100 bytes encode to 136 characters; with breaks requested, lines end in CRLF, and
		// without them no newline appears at all.
		assertTrue(lines.contains("\r\n"));
		assertFalse(plain.contains("\n"));
		assertArrayEquals(data, context.base64Decode(lines, true));
		assertArrayEquals(data, context.base64Decode(plain, false));
		assertEquals("YWJj", context.base64Encode("abc".getBytes(StandardCharsets.US_ASCII), false));
		// '!' is outside the Base64 alphabet, so decoding gives ERROR_INVALID_ENCODING.
		assertEquals(ErrorCodes.ERROR_INVALID_ENCODING, errorCode(() -> context.base64Decode("ab!c", false)));
	}

	@Test
	public void reloadShowsTheChangedPolicy() throws Exception
	{
		Path file = Files.createTempFile("policy", ".xml");
		try {
			// A temporary copy lets the test rewrite the policy without touching the shared file.
			Files.copy(Paths.get(POLICY), file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			LibraryContext changing = new LibraryContext.Builder().setPolicyFilePath(file.toString()).build();
			// getPolicyXML returns the file's text exactly.
			assertEquals(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), changing.getPolicyXML());
			String changed = changing.getPolicyXML().replace("example.test", "changed.test");
			Files.write(file, changed.getBytes(StandardCharsets.UTF_8));
			// After the reload, getPolicyXML returns the rewritten text.
			changing.reloadClientPolicy();
			assertEquals(changed, changing.getPolicyXML());
			changing.delete();
		} finally {
			Files.delete(file);
		}
	}

	@Test
	public void keyWarmerTakesOnlyGoodFPEs() throws VeException
	{
		// Starting with nothing added fails, and an FPE with a wrong secret cannot be added.
		assertEquals(ErrorCodes.ERROR_KCW_NO_FPE_TO_PROCESS, errorCode(context::keyWarmerStart));
		assertEquals(ErrorCodes.ERROR_KCW_FAILED_TO_ADD_FPE,
				errorCode(() -> context.keyWarmerAddFPE(context.getFPEBuilder("SSN").setSharedSecret("wrong"))));
		context.keyWarmerAddFPE(context.getFPEBuilder("SSN").setSharedSecret("s3cret"));
		context.keyWarmerAddFPE(context.getFPEBuilder("CC").setUsernamePassword("alice", "wonderland"));
		// After two good additions, one by secret and one by password, start succeeds.
		context.keyWarmerStart();
	}

	@Test
	public void kerberosTokenNeedsJava8()
	{
		VeException e = assertThrows(VeException.class, context::getAuthenticationToken);
		// On the JVM running these tests, asking for a token is refused with this message.
		assertEquals("Kerberos authentication is only supported for Java 8 (Update 151 or higher).", e.getMessage());
	}

	@Test
	public void kerberosTokenIsTheWholeCookieValue()
	{
		// The factory can be set only once per JVM. Returning null for other protocols leaves them
		// with their default handlers, so only https requests reach this fake connection.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url)
			{
				return new URLConnection(url) {
					@Override
					public void connect()
					{
					}

					@Override
					public Map<String, List<String>> getHeaderFields()
					{
						// Two cookies are returned; the token is the whole value of the named one,
						// padding included, up to the first ';'.
						return Collections.singletonMap("Set-Cookie", Arrays.asList("other=1; Path=/",
								KerberosTicketGenerator.AUTH_TOKEN_IN_COOKIE + "=dG9rZW4=; Path=/"));
					}
				};
			}
		});
		assertEquals("dG9rZW4=", KerberosTicketGenerator.getToken("example.test", "ticket"));
	}

	@Test
	public void secureFileExecutorIsMade() throws VeException
	{
		assertNotNull(context.getSecureFileExecutor("INFO"));
	}

	@Test
	public void sstTableFileMustExist() throws Exception
	{
		LibraryContext.Builder builder = new LibraryContext.Builder().setPolicyFilePath(POLICY)
				.setSSTTableFileSharedSecret("table secret");
		// A readable table builds and is freed, and the table secret never appears in toString.
		builder.setSSTTableFile(POLICY).build().delete();
		assertFalse(builder.toString().contains("table secret"));
		builder.setSSTTableFile("stubs/no-such-table");
		// A table file that does not exist fails at build with ERROR_INVALID_ARG.
		assertEquals(ErrorCodes.ERROR_INVALID_ARG, errorCode(builder::build));
	}
}
