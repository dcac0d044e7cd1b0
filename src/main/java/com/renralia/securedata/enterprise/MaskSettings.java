package com.renralia.securedata.enterprise;

/**
 * One custom mask rule of the policy.
 */
public class MaskSettings
{
	private final String authRuleId;
	private final int maskCharacter;
	private final int showLeading;
	private final int showTrailing;

	/**
	 * Created by the native library.
	 */
	MaskSettings(String authRuleId, int maskCharacter, int showLeading, int showTrailing)
	{
		this.authRuleId = authRuleId;
		this.maskCharacter = maskCharacter;
		this.showLeading = showLeading;
		this.showTrailing = showTrailing;
	}

	/** @return The identity authorization rule that names this mask. */
	public String getAuthRuleId()
	{
		return authRuleId;
	}

	/** @return The code point written over masked characters. */
	public int getMaskCharacter()
	{
		return maskCharacter;
	}

	/** @return How many leading characters stay in the clear. */
	public int getShowLeading()
	{
		return showLeading;
	}

	/** @return How many trailing characters stay in the clear. */
	public int getShowTrailing()
	{
		return showTrailing;
	}
}
