package com.renralia.securedata.enterprise;

/**
 * Thrown when an object reaches a state that its rules do not allow.
 */
public class VeLogicError extends VeException
{
	private static final long serialVersionUID = 1L;

	public VeLogicError()
	{
		super("Logic Error");
	}
}
