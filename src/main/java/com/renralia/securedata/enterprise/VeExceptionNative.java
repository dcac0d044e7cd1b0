package com.renralia.securedata.enterprise;

/**
 * What the native library throws: a code from ErrorCodes and a message.
 */
class VeExceptionNative extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	VeExceptionNative(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	int getErrorCode()
	{
		return errorCode;
	}
}
