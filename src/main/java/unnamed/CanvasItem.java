package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Item drawn on a Canvas. Subclasses paint the content, and the key handlers ignore keys
 * unless overridden.
 */
public abstract class CanvasItem
{
	/* Public
	*/
	public Canvas canvas	= null;
	public String label			= null;

	static
	{
		MultiME.classLoaded("ij");
	}

	public CanvasItem(Canvas canvas,String label)
	{
		this.canvas				= canvas;
		this.label				= label;
	}

	public final void repaint()
	{
		canvas.repaint();
	}

	public void onKeyPressed(int keyCode)
	{
		return;
	}

	public void onKeyReleased(int keyCode)
	{
		return;
	}

	public abstract void paintContent(Graphics g);

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ij");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
