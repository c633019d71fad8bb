/*
 * Holds a frame count, a current frame index and parallel per-frame arrays of times, images, data
 * and flags; nothing here fills or checks them.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class AnimationData {
	public int frameCount;
	public int currentFrame;
	public int[] frameTimes;
	public Image[] frameImages;
	public Object[] frameData;
	public boolean[] frameFlags;

	static {
		MultiME.classLoaded("fb");
	}

	private AnimationData() {
	}

	/**
	 * The only public constructor; the tag argument is ignored and construction goes to the
	 * private constructor.
	 */
	public AnimationData(AccessTag tag) {
		this();
	}

	// Static field initialization and reset methods
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("fb");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
