/*
 * Checked exception with an optional message; GzipCodec.transform throws it for directories and
 * for names without the .gz suffix when unzipping.
 */
package unnamed;

import multime.MultiME;

public final class CodecException extends Exception
{
	static
	{
		MultiME.classLoaded("ih");
	}

	public CodecException()
	{
		
	}

	public CodecException(String message)
	{
		super(message);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ih");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
