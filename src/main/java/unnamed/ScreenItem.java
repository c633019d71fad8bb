/*
 * Hosts a game screen inside an LCDUI form as a fixed-size custom item. It reports the size it was
 * built with and hands painting and key events to the attached screen, cast to GameScreen. Paint
 * and refresh do nothing while no screen is set.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ScreenItem extends CustomItem {
	private int height;
	private int width;
	public Screen screen;

	static {
		MultiME.classLoaded("bm");
	}

	public ScreenItem(int width, int height) {
		super(new String());
		this.height = height;
		this.width = width;
	}

	public final int getMinContentHeight() {
		return height;
	}

	public final int getMinContentWidth() {
		return width;
	}

	public final int getPrefContentHeight(int i) {
		return height;
	}

	public final int getPrefContentWidth(int i) {
		return width;
	}

	/**
	 * Passes the size the form actually granted as the offset before rendering.
	 */
	public final void paint(Graphics g, int actualW, int actualH) {
		if (screen == null) {
			return;
		}
		((GameScreen) screen).setOffset(actualW, actualH);
		((GameScreen) screen).render(g);
	}

	/**
	 * Key phases passed on are 1 for press, 2 for repeat and 3 for release.
	 */
	public final void keyPressed(int i) {
		((GameScreen) screen).handleKey(i, 1);
		repaint();
	}

	public final void keyRepeated(int i) {
		((GameScreen) screen).handleKey(i, 2);
		repaint();
	}

	public final void keyReleased(int i) {
		((GameScreen) screen).handleKey(i, 3);
		repaint();
	}

	public final void showNotify() {
		MusicPlayer.resume();
	}

	public final void setHeight(int h) {
		height = h;
		// Makes the form ask for the new size again.
		invalidate();
	}

	public final void refresh() {
		if (screen == null) {
			return;
		}
		repaint();
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("bm");
	}

	public static void staticSuperCleaningRoutine() {}
}
