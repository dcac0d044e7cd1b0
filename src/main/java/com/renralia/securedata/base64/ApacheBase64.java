package com.renralia.securedata.base64;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

public class ApacheBase64 implements Base64Provider
{
	private static final Charset DEFAULT_CHAR_SET = Charset.forName("UTF-8");
	
	/**
	 * Interface method to base64 encode the given data.
	 * @param data The input data to base64 encode.
	 * @return Returns a base64 encoded string based on the input data.
	 */
	public String encode(byte[] data)
	{
		// A null array maps to null instead of an exception. An empty array encodes to an empty
		// string.
		if (data == null) {
			return null;
		}
		
		return toString(Base64.encodeBase64(data)); 
	}
	
	/**
	 * Interface method to base64 decode the given data to a byte array.
	 * @param base64EncodedText The input data to base64 decode.
	 * @return Returns a byte[] based on the input data.
	 */
	public byte[] decode(String base64EncodedText)
	{
		if (base64EncodedText == null) {
			return null;
		}
		
		// The text is turned into UTF-8 bytes before decoding. Apache's decoder skips characters
		// outside the base64 alphabet rather than failing on them.
		return Base64.decodeBase64(base64EncodedText.getBytes(DEFAULT_CHAR_SET)); 
	}
	
	/**
	 * Convenience method to decode the given data and return the result as a String value.
	 * @param base64EncodedText The input data to base64 decode.
	 * @return Returns a String based on the input data.
	 */
	public String decodeToString(String base64EncodedText)
	{
		// The decoded bytes are read as UTF-8, so bytes that are not valid UTF-8 come back as
		// replacement characters.
		return toString(decode(base64EncodedText));
	}
	
	/**
     * Get the instance of String representation of the given byte array.
     *
     * @param byteArray the byte array to be converted.
     * @return byte array converted to a String.
     */
    private static String toString(final byte[] byteArray)
    {
    	return byteArray == null ? null : new String(byteArray, DEFAULT_CHAR_SET);
    }
}
