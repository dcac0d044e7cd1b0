package com.renralia.securedata.base64;

/**
 * Interface class for base64 providers.
 */
public interface Base64Provider
{
	/**
	 * Method to base64 encode the given data.
	 * @param data The input data to base64 encode.
	 * @return Returns a base64 encoded string based on the input data.
	 */
	public String encode(byte[] data);
	
	/**
	 * Method to base64 decode the given data to a byte array.
	 * @param base64EncodedData The input data to base64 decode.
	 * @return Returns a byte[] based on the input data.
	 */
	public byte[] decode(String base64EncodedData);
}
