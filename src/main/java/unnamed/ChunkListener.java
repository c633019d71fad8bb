/*
 * Single-method callback: implementers receive a ProgressEvent through onChunk.
 */
package unnamed;

public interface ChunkListener
{
	public abstract void onChunk(ProgressEvent e);
}
