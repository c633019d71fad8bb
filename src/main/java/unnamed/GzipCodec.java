/*
 * Implements Codec for gzip. transform maps a FileEntry to its target name, adding or stripping
 * .gz, and rejects directories. setOutput wraps a stream in GzipOutputStream and switches to
 * zipping. setInput wraps one in InputBuffer and switches to unzipping. writeBytes and readBytes
 * pass data through the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import multime.MultiME;

public final class GzipCodec implements Codec
{
	private boolean decompress		= false;
	private GzipOutputStream output	= null;
	private InputBuffer input		= null;
	public int writeCount			= 0;

	static
	{
		MultiME.classLoaded("ie");
	}

	/* Public
	*/
	public GzipCodec(boolean decompress)
	{
		this.decompress				= decompress;
	}

	public final boolean isUnzipping()
	{
		return decompress;
	}

	public final void finish()
		throws CodecException
	{

	}

	public final void reset()
	{
		
	}

	public final FileEntry transform(FileEntry source)
		throws CodecException
	{
		if(source.isDirectory())
			throw new CodecException("Can not zip/unzip a directory");
		if(decompress)
		{
			if(!isGzipped(source))
				throw new CodecException("Not a zipped file.");
			// isGzipped has confirmed the suffix, so trimming 3 characters is safe: "a.txt.gz"
			// becomes "a.txt".
			return new FileEntry(source.name.substring(0,source.name.length() - ".gz".length()),(byte)2);
		}
		else
		{
			return new FileEntry(source.name + ".gz",(byte)2);
		}
	}

	public final static boolean isGzipped(FileEntry entry)
	{
		return entry.name.endsWith(".gz");
	}

	public final void closeStreams()
		throws IOException
	{
		if(output != null) output.close();
		if(input != null) input.close();
	}

	public final void writeBytes(byte[] buffer,int offset,int count)
		throws IOException
	{
		writeCount++;
		output.write(buffer,offset,count);
		// Every fourth write calls System.gc and restarts the count.
		if(writeCount == 4) { System.gc(); writeCount = 0; }
	}

	public final void flushOutput()
		throws IOException
	{
		output.flush();
	}

	public final void setOutput(OutputStream output)
		throws IOException
	{
		// The direction follows the last stream that was set, not the constructor argument.
		this.decompress	= false;
		writeCount		= 0;
		this.output		= new GzipOutputStream(output);
		System.gc();
	}

	public final int readBytes(byte[] buffer,int offset,int count)
		throws IOException
	{
		return input.read(buffer,offset,count);
	}

	public final void setInput(InputStream input)
		throws IOException
	{
		this.decompress	= true;
		writeCount		= 0;
		this.input		= new InputBuffer(input);
		System.gc();
	}

	public final int getBufferSize()
	{
		return 15360;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ie");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
