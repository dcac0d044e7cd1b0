package com.renralia.securedata.enterprise;

/**
 * Executes secure file data operations for a library context.
 */
public class SecureFileExecutor
{
	private final LibraryContext library;
	private final String logLevel;

	SecureFileExecutor(LibraryContext library, String logLevel)
	{
		this.library = library;
		this.logLevel = logLevel;
	}
}
