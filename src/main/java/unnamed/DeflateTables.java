/*
 * Per-level settings for levels 0 to 9: match-length thresholds, chain limits, and configFunc
 * choosing stored (0), fast (1) or lazy (2). maxStored is 65531.
 */
package unnamed;

public interface DeflateTables
{
	public static final int maxStored			= Math.min(65535,65531);
	public static final int[] goodLength		= { 0,4,4,4,4,8,8,8,32,32 };
	public static final int[] maxLazy			= { 0,4,5,6,4,16,16,32,128,258 };
	public static final int[] niceLength		= { 0,8,16,32,16,32,128,128,258,258 };
	public static final int[] maxChain			= { 0,4,8,32,16,32,128,256,1024,4096 };
	public static final int[] configFunc		= { 0,1,1,1,2,2,2,2,2,2 };
}
