/*
 * Checks that JavaVersion reads the minor and underscore numbers from a 1.x string, and gives 0
 * for both from a 17.x string.
 */
package com.renralia.securedata.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JavaVersionTest
{
	@Test
	public void readsBothVersionForms()
	{
		JavaVersion java8 = new JavaVersion("1.8.0_151");
		assertEquals(8, java8.getJavaMinor());
		assertEquals(151, java8.getJavaSubVersion2());
		JavaVersion java17 = new JavaVersion("17.0.15");
		assertEquals(0, java17.getJavaMinor());
		assertEquals(0, java17.getJavaSubVersion2());
	}
}
