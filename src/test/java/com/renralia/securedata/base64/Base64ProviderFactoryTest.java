/*
 * Checks that the provider from Base64ProviderFactory encodes and decodes standard Base64, and
 * that ApacheBase64 decodes text into the original UTF-8 string.
 */
package com.renralia.securedata.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64ProviderFactoryTest
{
	@Test
	public void providerEncodesAndDecodes()
	{
		Base64Provider provider = Base64ProviderFactory.getProvider();
		assertEquals("aGVsbG8=", provider.encode("hello".getBytes(StandardCharsets.UTF_8)));
		assertEquals("w6nDoCE=", provider.encode("éà!".getBytes(StandardCharsets.UTF_8)));
		// "/wAB" decodes to the bytes 0xff, 0x00 and 0x01, so bytes above 0x7f must survive
		// decoding.
		assertArrayEquals(new byte[] { (byte) 0xff, 0, 1 }, provider.decode("/wAB"));
		assertEquals("hello", new ApacheBase64().decodeToString("aGVsbG8="));
		assertEquals("éà!", new ApacheBase64().decodeToString("w6nDoCE="));
		// A null input gives a null result in both directions, not an exception.
		assertNull(provider.encode(null));
		assertNull(provider.decode(null));
	}
}
