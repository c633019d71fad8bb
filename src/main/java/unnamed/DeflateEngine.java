/*
 * Compresses bytes into deflate blocks using LZ77 matching over hash chains in a 64 KiB window.
 * Literals, matches and finished blocks go to a DeflateOutput, and every consumed byte is added to
 * an Adler-32 checksum. Callers pass a buffer with setInput once needsInput reports the previous
 * one used up, pick a level with setLevel, then call deflate. Each pass of deflate refills the
 * window and runs the stored, fast or lazy routine chosen by currentFunc. strStart, lookahead and
 * blockStart are shared window positions, and slideWindow shifts them and the hash tables down
 * together.
 */
package unnamed;

import multime.MultiME;

public final class DeflateEngine implements DeflateTables
{
	/* Private: Codec data
	*/
	private int hashValue;
	/**
	 * Indexed by the 15-bit hash; holds the most recent window position with that hash, where 0
	 * ends the chain.
	 */
	private short[] hashHead;
	/**
	 * Indexed by position & 0x7fff; links each position to the previous one with the same hash.
	 */
	private short[] hashPrev;
	private int matchStart;
	/**
	 * Length of the best match from longestMatch, capped at lookahead; 2 means no usable match.
	 */
	private int prevLength;
	/**
	 * Lazy mode only: the byte at strStart-1 is still waiting to be written as a literal.
	 */
	private boolean prevAvailable;
	/**
	 * Start of the window data not yet written in a block.
	 */
	private int blockStart;

	/* Private: Window
	*/
	private int strStart;
	private int lookahead;
	private byte[] window;

	/* Engine parameters
	*/
	public int strategy;
	private int maxChainLength;
	private int maxLazyMatch;
	private int niceMatchLength;
	private int goodMatchLength;
	/**
	 * 0 stored, 1 fast, 2 lazy; the int default 0 means a new engine starts in stored mode.
	 */
	private int currentFunc;

	/* Input buffer
	*/
	private byte[] inputBuf;
	public int totalIn;
	private int inputOffset;
	private int inputEnd;
	private InputSource input;

	/* Private: Output and checksum
	*/
	private DeflateOutput outputBuffer;
	private Adler32 checksum;

	static
	{
		MultiME.classLoaded("ii");
	}

	public DeflateEngine(InputSource input)
	{
		this.input		= input;
		outputBuffer	= new DeflateOutput(input);
		checksum		= new Adler32();
		window			= new byte[65536];
		hashHead		= new short[32768];
		hashPrev		= new short[32768];
		// Starting at 1 keeps position 0 out of the chains, so 0 can mean no earlier occurrence.
		strStart		= 1;
		blockStart		= strStart;
	}

	public final void reset()
	{
		outputBuffer.reset();
		checksum.reset();
		strStart	= 1;
		blockStart	= strStart;
		lookahead	= 0;
		totalIn		= 0;
		prevAvailable=false;
		prevLength	= 2;
		// Clearing both tables stops old chains from pointing into data from an earlier stream.
		for(int i = 0;i < 32768;i++) hashHead[i] = 0;
		for(int i = 0;i < 32768;i++) hashPrev[i] = 0;
	}

	public final void resetChecksum()
	{
		checksum.reset();
	}

	public final int getChecksum()
	{
		return (int)checksum.getValue();
	}

	/**
	 * level indexes the DeflateTables arrays, so it must be 0 to 9. When the routine changes, data
	 * still pending under the old one is flushed as a non-final block, so the new routine starts
	 * on an empty block.
	 */
	public final void setLevel(int level)
	{
		goodMatchLength	= goodLength[level];
		maxLazyMatch= maxLazy[level];
		niceMatchLength	= niceLength[level];
		maxChainLength = maxChain[level];
		if(configFunc[level] != currentFunc)
		{
			/* 0: stored, 1: fast, 2: slow (lazy matching)
			*/
			switch(currentFunc)
			{
				case 0:
					if(strStart > blockStart)
					{
						outputBuffer.flushStored(window,blockStart,strStart - blockStart,false);
						blockStart = strStart;
					}
					// Stored mode never keeps a hash, so it is seeded here before matching begins.
					updateHash();
					break;
				case 1:
					if(strStart > blockStart)
					{
						outputBuffer.flushBlock(window,blockStart,strStart - blockStart,false);
						blockStart = strStart;
					}
					break;
				case 2:
					if(prevAvailable) outputBuffer.writeLiteral(window[strStart-1] & 0xff);
					if(strStart > blockStart)
					{
						outputBuffer.flushBlock(window,blockStart,strStart - blockStart,false);
						blockStart = strStart;
					}
					prevAvailable = false;
					prevLength = 2;
					break;
			}
			currentFunc = configFunc[level];
		}
	}

	private final void updateHash()
	{
		hashValue = (window[strStart] << 5) ^ window[strStart+1];
	}

	private final int insertString()
	{
		// Rolls the third byte into the hash, pushes strStart onto its chain and returns the old
		// head as unsigned, so a stored short of -25536 reads back as 40000.
		int match=	((hashValue << 5) ^ window[strStart + 2]) & 0x7fff;
		hashPrev[strStart & 0x7fff] = hashHead[match];
		hashHead[match] = (short)strStart;
		hashValue = match;
		return hashPrev[strStart & 0x7fff] & 0xffff;
	}

	private void slideWindow()
	{
		// The upper half moves down by 32768. Entries pointing into the discarded lower half
		// become 0, which ends those chains.
		System.arraycopy(window,32768,window,0,32768);
		matchStart -= 32768;
		strStart -= 32768;
		blockStart -= 32768;
		for(int i = 0;i < 32768;i++)
		{
			int m	= hashHead[i] & 0xffff;
			hashHead[i] = (m >= 32768 ? (short)(m - 32768) : (short)0);
		}
		for(int i = 0;i < 32768;i++)
		{
			int m	= hashPrev[i] & 0xffff;
			hashPrev[i] = (m >= 32768 ? (short)(m - 32768) : (short)0);
		}
	}

	private void fillWindow()
	{
		int more;
		// 65274 is 65536 - 262; sliding here keeps room for 262 bytes of lookahead, enough to scan
		// a full 258-byte match.
		if(strStart >= 65274) slideWindow();
		while(lookahead < 262 && inputOffset < inputEnd)
		{
			// Free space after the lookahead. For example, strStart 1000 and lookahead 100 leave
			// 64436 bytes, cut down to the input remaining.
			more	= 65536 - lookahead - strStart;
			if(more > inputEnd - inputOffset) more = inputEnd - inputOffset;
			System.arraycopy(inputBuf,inputOffset,window,strStart + lookahead,more);
			checksum.update(inputBuf,inputOffset,more);
			inputOffset	+= more;
			totalIn		+= more;
			lookahead	+= more;
		}
		// A hash needs three bytes.
		if(lookahead >= 3) updateHash();
	}

	/**
	 * Walks the chain from currentMatch and keeps the longest match in matchStart and prevLength.
	 * It returns true when that match is at least 3 bytes. A candidate is first checked at
	 * best_len and best_len-1 and at its first two bytes. Only then does the unrolled loop compare
	 * eight bytes per round, up to 258.
	 */
	private boolean longestMatch(int currentMatch)
	{
		int chainLength	= maxChainLength;
		int niceMatch	= niceMatchLength;
		short[] prev	= hashPrev;
		int scan		= strStart;
		int bestEnd		= strStart + prevLength;
		int best_len	= Math.max(prevLength,2);
		// 32506 is 32768 - 262, which keeps match distances inside the 32 KiB history.
		int limit		= Math.max(strStart - 32506,0);
		int strend		= scan + 258 - 1;
		byte scanEnd1	= window[bestEnd - 1];
		byte scanEnd	= window[bestEnd];

		// A match already good enough quarters the search; at level 1, a chain limit of 4 drops to
		// 1.
		if(best_len >= goodMatchLength) chainLength >>= 2;
		if(niceMatch > lookahead) niceMatch	= lookahead;
		do
		{
			if(window[currentMatch + best_len] == scanEnd &&
			window[currentMatch + best_len - 1] == scanEnd1 &&
			window[currentMatch] == window[scan] &&
			window[currentMatch + 1] == window[scan + 1])
			{
				int match	= currentMatch + 2;
				scan		+= 2;
				while(window[++scan] == window[++match] && window[++scan] == window[++match] &&
				window[++scan] == window[++match] && window[++scan] == window[++match] &&
				window[++scan] == window[++match] && window[++scan] == window[++match] &&
				window[++scan] == window[++match] && window[++scan] == window[++match] &&
				scan < strend)
				{
				}
				if(scan > bestEnd)
				{
					matchStart	= currentMatch;
					bestEnd		= scan;
					if((best_len = scan - strStart) >= niceMatch) break;
					scanEnd1	= window[bestEnd - 1];
					scanEnd		= window[bestEnd];
				}
				scan	= strStart;
			}
		}
		while((currentMatch = prev[currentMatch & 0x7fff] & 0xffff) > limit && --chainLength != 0);
		// Capping at lookahead stops a match from reaching past valid data.
		prevLength = Math.min(best_len,lookahead);
		if(prevLength >= 3) return true;
		else return false;
	}

	private boolean deflateStored(boolean flush,boolean finish)
	{
		if(!flush && lookahead == 0) return false;
		strStart		+= lookahead;
		lookahead		= 0;
		int storedLen	= strStart - blockStart;
		// A block is written when it reaches maxStored, when it is flushed, or when it started in
		// the lower half and reached 32506 bytes, so it goes out before sliding would drop it.
		if(storedLen >= maxStored || 
		(blockStart < 32768 && storedLen >= 32506) || flush)
		{
			boolean lastBlock = finish;
			if(storedLen > maxStored) { storedLen = maxStored; lastBlock = false; }
			outputBuffer.flushStored(window,blockStart,storedLen,lastBlock);
			blockStart	+= storedLen;
			if(!lastBlock) return true;
			else return false;
		}
		return true;
	}
	
	/**
	 * Greedy mode: each match is written as soon as it is found. It returns true to ask deflate
	 * for more input or output space, and false once the last block is written or the data runs
	 * out.
	 */
	private boolean deflateFast(boolean flush,boolean finish)
	{
		if(lookahead < 262 && !flush) return false;
		while(lookahead >= 262 || flush)
		{
			if(lookahead == 0)
			{
				outputBuffer.flushBlock(window,blockStart,strStart - blockStart,finish);
				blockStart	= strStart;
				return false;
			}
			if(strStart > 65274) slideWindow();
			int chainHead;
			/* Strategy 2 emits literals only
			*/
			if(lookahead >= 3 && (chainHead = insertString()) != 0 &&
			strategy != 2 &&
			strStart - chainHead <= 32506 &&
			longestMatch(chainHead))
			{
				outputBuffer.writeMatch(strStart - matchStart,prevLength);
				lookahead	-= prevLength;
				if(prevLength <= maxLazyMatch && lookahead >= 3)
				{
					// Short matches put every covered position into the hash. With prevLength 4,
					// three inserts plus the final step advance strStart by 4.
					while(--prevLength > 0)
					{
						strStart++;
						insertString();
					}
					strStart++;
				}
				else
				{
					strStart	+= prevLength;
					// A long match is skipped without hashing, so the hash is reseeded from the
					// new position.
					if(lookahead >= 2) updateHash();
				}
				prevLength	= 2;
				continue;
			}
			outputBuffer.writeLiteral(window[strStart] & 0xff);
			strStart++;
			lookahead--;
			if(outputBuffer.isFull())
			{
				boolean lastBlock = finish && lookahead == 0;
				outputBuffer.flushBlock(window,blockStart,strStart - blockStart,lastBlock);
				blockStart	= strStart;
				if(!lastBlock) return true;
				else return false;
			}
		}
		return true;
	}

	/**
	 * Lazy mode: the match starting at strStart-1 is written only if the match found at strStart
	 * is not longer. Otherwise that earlier byte is written as a literal.
	 */
	private boolean deflateSlow(boolean flush,boolean finish)
	{
		if(lookahead < 262 && !flush) return false;
		do
		{
			if(lookahead < 262)
			{
				if(!flush) return true;
			}
			if(lookahead == 0)
			{
				if(prevAvailable) outputBuffer.writeLiteral(window[strStart-1] & 0xff);
				prevAvailable = false;
				outputBuffer.flushBlock(window,blockStart,strStart - blockStart,finish);
				blockStart = strStart;
				return false;
			}
			if(strStart >= 65274) slideWindow();
			int prevMatch	= matchStart;
			int prevLen		= prevLength;
			if(lookahead >= 3)
			{
				int chainHead = insertString();
				/* Strategy 2 emits literals only; strategy 1 drops short matches
				*/
				if(strategy != 2 &&
				chainHead != 0 &&
				strStart - chainHead <= 32506 && longestMatch(chainHead))
				{
					// Matches of 5 bytes or less are dropped under strategy 1, and a 3-byte match
					// is also dropped when it lies more than 4096 bytes back.
					if(prevLength <= 5 && (strategy == 1 ||
					(prevLength == 3 &&
					strStart - matchStart > 4096)))
					{
						prevLength = 2;
					}
				}
			}
			if(prevLen >= 3 && prevLength <= prevLen)
			{
				outputBuffer.writeMatch(strStart-1-prevMatch,prevLen);
				// One byte of the match lies before strStart, so strStart advances prevLen-1
				// times. With prevLen 5, the loop runs 3 times and then one more step follows.
				prevLen	-= 2;
				do
				{
					strStart++;
					lookahead--;
					if(lookahead >= 3) insertString();
				}
				while(--prevLen > 0);
				strStart++;
				lookahead--;
				prevAvailable =false;
				prevLength = 2;
			}
			else
			{
				if(prevAvailable) outputBuffer.writeLiteral(window[strStart-1] & 0xff);
				prevAvailable	= true;
				strStart++;
				lookahead--;
			}
			if(outputBuffer.isFull())
			{
				int len	= strStart - blockStart;
				// A pending literal is kept out of this block and goes into the next one.
				if(prevAvailable) len--;
				boolean lastBlock = finish && lookahead == 0 && !prevAvailable;
				outputBuffer.flushBlock(window,blockStart,len,lastBlock);
				blockStart += len;
				if(!lastBlock) return true;
				else return false;
			}
		}
		while(true);
	}

	public final boolean deflate(boolean flush,boolean finish)
	{
		boolean progress;
		do
		{
			fillWindow();
			// The routines are told to flush only when flush was asked for and the whole input
			// buffer is consumed.
			boolean finished = (flush && inputOffset == inputEnd);
			switch(currentFunc)
			{
				case 0:
					progress = deflateStored(finished,finish);
					break;
				case 1:
					progress = deflateFast(finished,finish);
					break;
				case 2:
					progress = deflateSlow(finished,finish);
					break;
				default:
					throw new IllegalStateException();
			}
		}
		while(input.hasMoreInput() && progress);
		return progress;
	}

	public final void setInput(byte[] buffer,int off,int len)
	{
		if(inputOffset < inputEnd)
		throw new IllegalStateException("Old input was not completely processed");
		// The check off > end catches a negative len and int overflow of off + len.
		int end = off + len;
		if(0 > off || off > end || end > buffer.length)
		throw new ArrayIndexOutOfBoundsException();
		inputBuf	= buffer;
		inputOffset	= off;
		inputEnd	= end;
	}

	public final boolean needsInput()
	{
		if(inputEnd == inputOffset) return true;
		return false;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ii");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
