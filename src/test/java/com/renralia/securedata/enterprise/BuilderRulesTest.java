/*
 * Checks builder validation that needs no native work: the timeout range, the character and length
 * rules for client ID fields, and the rule that each credential setter replaces the previous one.
 */
package com.renralia.securedata.enterprise;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuilderRulesTest
{
	private static String repeat(char c, int n)
	{
		// new char[n] is filled with '\0', so replacing it gives n copies of c; repeat('d', 3) is
		// "ddd".
		return new String(new char[n]).replace('\0', c);
	}

	@Test
	public void networkTimeoutKeepsItsBounds() throws VeException
	{
		final LibraryContext.Builder builder = new LibraryContext.Builder().setNetworkTimeout(1);
		builder.setNetworkTimeout(300);
		// Both ends of 1..300 are accepted; 0 and 301 are refused.
		assertThrows(VeException.class, () -> builder.setNetworkTimeout(0));
		assertThrows(VeException.class, () -> builder.setNetworkTimeout(301));
		assertTrue(builder.toString().contains("networkTimeout          = 300\n"));
	}

	@Test
	public void clientIdFieldsFollowTheirRules() throws VeException
	{
		final LibraryContext.Builder builder = new LibraryContext.Builder();
		assertThrows(VeException.class, () -> builder.setClientIdProduct("", "1"));
		// Hyphens, dots, parentheses, brackets, braces and underscores pass in product fields, but
		// a space does not; OS fields accept spaces and a tilde, but not a tab.
		builder.setClientIdProduct("MyApp-1.0(beta)", "[2]_{x}");
		assertThrows(VeException.class, () -> builder.setClientIdProduct("My App", "1"));
		builder.setClientIdOS("Linux Debian", "12 ~x");
		assertThrows(VeException.class, () -> builder.setClientIdOS("Linux", "1\t2"));
		assertThrows(VeException.class, () -> builder.setClientIdDevice("caf\u00e9", null));
		// 128 characters is the longest allowed; 129 is refused for the device name and the
		// product version alike.
		builder.setClientIdDevice(repeat('d', 128), null);
		assertThrows(VeException.class, () -> builder.setClientIdDevice(repeat('d', 129), null));
		assertThrows(VeException.class, () -> builder.setClientIdProduct("p", repeat('1', 129)));
		assertTrue(builder.toString().contains("clientIdProductName     = MyApp-1.0(beta)\n"));
	}

	@Test
	public void lastCredentialWinsAndValidateNeedsOne() throws VeException
	{
		// A null context is enough, because only the builder's fields and validate are exercised.
		final CryptoOp.Builder builder = new CryptoOp.Builder((LibraryContext) null);
		assertThrows(VeException.class, builder::validate);

		// Each setter clears the previous credential, so only the last one set remains.
		builder.setSharedSecret("s").setUsernamePassword("u", "p");
		assertNull(builder.sharedSecret);
		builder.setClientCertificate("c.p12", "pw");
		assertNull(builder.username);
		builder.setAuthenticationToken("t");
		assertNull(builder.clientCertificatePath);
		builder.validate();

		// Setting the fields directly leaves a username without a password, a state no setter
		// produces, and validate answers with VeLogicError.
		builder.authenticationToken = null;
		builder.username = "u";
		assertThrows(VeLogicError.class, builder::validate);
	}
}
