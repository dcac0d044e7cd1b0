package com.renralia.securedata.base64;

/**
 * Factory class to return the expected base64 implementation.
 */
public class Base64ProviderFactory
{
	// The value of this constant should be adjusted to load a different base64 provider
	private static final String BASE64_PROVIDER_CLASS = "com.renralia.securedata.base64.ApacheBase64";
	
	
	/**
	 * Each call creates a new instance by reflection. Any load, cast or instantiation failure is
	 * rethrown unchecked as a RuntimeException.
	 */
	public static Base64Provider getProvider()
	{
		Base64Provider provider = null;
		
		try {
			provider = (Base64Provider) Class.forName(BASE64_PROVIDER_CLASS).newInstance();
		}
		catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		
		return provider;
	}
}
