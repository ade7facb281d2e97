/*
 * Tracks named boolean flags. markFlag returns false and leaves the map unchanged for a name not
 * in it. For a name already present it sets the flag true, sets lastMarked true and returns true.
 */
package com.telsarel.mscsecure.util;

import java.util.HashMap;
import java.util.Map;

public final class FlagStore
{
	private Map<String, Boolean> flags = new HashMap<String, Boolean>();
	private Boolean lastMarked;
	
	public final Boolean markFlag(String flag)
	{
		Boolean flagSet;
		if (flags.get(flag) == null)
		{
			flagSet = false;
		}
		else
		{
			flags.put(flag, true);
			lastMarked = true;
			flagSet = true;
		}
		return flagSet;
	}
}
