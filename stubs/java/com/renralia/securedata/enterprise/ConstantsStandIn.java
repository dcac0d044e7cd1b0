/*
 * Stands in for the native library's constants (see the README): distinct small ints of its own.
 */
package com.renralia.securedata.enterprise;

final class ConstantsStandIn
{
	private ConstantsStandIn()
	{
	}

	static int DIGEST_MD5()
	{
		return 1;
	}

	static int DIGEST_SHA1()
	{
		return 2;
	}

	static int DIGEST_SHA224()
	{
		return 3;
	}

	static int DIGEST_SHA256()
	{
		return 4;
	}

	static int DIGEST_SHA384()
	{
		return 5;
	}

	static int DIGEST_SHA512()
	{
		return 6;
	}

	static int VE_IBSE_AES_EMES()
	{
		return 7;
	}

	static int VE_IBSE_AES_CBC()
	{
		return 8;
	}
}
