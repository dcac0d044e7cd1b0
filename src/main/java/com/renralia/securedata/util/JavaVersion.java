package com.renralia.securedata.util;

/**
 * The version of the running Java, read from the java.version property. Its numbers are taken in
 * order, so "1.8.0_151" gives major 1, minor 8, sub-version 0 and sub-version 2 151, and "17.0.15"
 * gives major 17 and minor 0. A number that is missing is 0.
 */
public class JavaVersion
{
	private final int[] numbers = new int[4];

	public JavaVersion()
	{
		this(System.getProperty("java.version"));
	}

	JavaVersion(String version)
	{
		String[] parts = version.split("[._\\-+]");
		for (int i = 0; i < numbers.length && i < parts.length; i++) {
			String digits = parts[i].replaceAll("\\D.*", "");
			numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
	}

	public int getJavaMinor()
	{
		return numbers[1];
	}

	public int getJavaSubVersion2()
	{
		return numbers[3];
	}
}
