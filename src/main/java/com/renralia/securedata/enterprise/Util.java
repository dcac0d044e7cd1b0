package com.renralia.securedata.enterprise;

/**
 * String helpers shared by the builders.
 */
class Util
{
	static boolean isNull(String value)
	{
		return value == null;
	}

	static boolean isEmpty(String value)
	{
		return value != null && value.length() == 0;
	}

	static boolean isNullOrEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	static boolean isEqual(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * @param value The value to check.
	 * @param name The parameter name given in the message.
	 * @throws VeException if the value is null or empty.
	 */
	static void ensureNotNullOrEmpty(String value, String name) throws VeException
	{
		if (isNullOrEmpty(value)) {
			throw new VeException("Parameter value cannot be null or empty: " + name);
		}
	}
}
