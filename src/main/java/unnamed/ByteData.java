/*
 * Keeps its own copy of a byte range: each constructor allocates exactly count bytes, and the
 * one-argument form copies the whole source array.
 */
package unnamed;

import multime.MultiME;

public final class ByteData
{
	/* Public
	*/
	public byte[] data						= null;

	static
	{
		MultiME.classLoaded("ig");
	}

	public ByteData(byte[] source)
	{
		this(source,0,source.length);
	}

	public ByteData(byte[] source,int offset,int count)
	{
		data								= new byte[count];
		System.arraycopy(source,offset,data,0,count);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ig");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
