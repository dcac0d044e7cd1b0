package com.renralia.securedata.enterprise;

/**
 * The exception thrown by the API. Where it wraps a failure of the native library, it keeps that
 * failure's code from ErrorCodes.
 */
public class VeException extends Exception
{
	private static final long serialVersionUID = 1L;

	// The native error code, 0 where there is none.
	private int errorCode = 0;

	/**
	 * Create an exception with a message.
	 * @param message The message.
	 */
	public VeException(String message)
	{
		super(message);
	}

	/**
	 * Create an exception with a message and a cause. A null message takes the cause's message, and
	 * a native cause gives its error code.
	 * @param message The message.
	 * @param cause The cause.
	 */
	public VeException(String message, Throwable cause)
	{
		super(message == null && cause != null ? cause.getMessage() : message, cause);
		if (cause instanceof VeExceptionNative) {
			errorCode = ((VeExceptionNative) cause).getErrorCode();
		}
	}

	/**
	 * Create an exception for a native failure.
	 * @param message The message, or null for the native exception's message.
	 * @param cause The native exception.
	 * @param library The library context whose error details are added to the message, or null.
	 */
	VeException(String message, VeExceptionNative cause, LibraryContext library)
	{
		this(library == null ? message : (message == null ? cause.getMessage() : message) + " " + library.getErrorDetails(), cause);
	}

	/**
	 * Get the error code of the native library.
	 * @return A code from ErrorCodes, or 0 where the failure did not come from the native library.
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
}
