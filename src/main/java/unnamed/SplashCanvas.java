/*
 * Full-screen splash screen. It centers a whale image, places a text image 10 px below it aligned
 * to the whale's right edge, and prints the message centered near the bottom in gray. Key events
 * go to the global handlers in MultiME, and the __key methods do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;
import multime.misc.PublicKeys;

public final class SplashCanvas extends Canvas implements PublicKeys
{
	private Image whaleImage		= null;
	private Image textImage			= null;
	private String message			= null;
	private Font font				= null;

	static
	{
		MultiME.classLoaded("ib");
	}

	public SplashCanvas(String message)
	{
		// If either image fails to load, message and font stay null and full-screen mode is not
		// set.
		try
		{
			whaleImage	= MultiME.createImage("/whale.png","ib");
			textImage	= MultiME.createImage("/text1.png","ib");
			this.message= message;
			// 0 and 8 are the MIDP values of FACE_SYSTEM and SIZE_SMALL.
			font		= Font.getFont(0,Font.STYLE_BOLD,8);
			setFullScreenMode(true);
		}
		catch(Exception e)
		{
			return;
		}
	}

	public final void paint(Graphics g)
	{
		int tx	= (getWidth() - whaleImage.getWidth()) / 2;
		// Centers the image pair and lifts it 10 px. On a 320 px screen with a 100 px whale and 20
		// px text, ty is (320 - 130) / 2 - 10 = 85.
		int ty	= (getHeight() - (whaleImage.getHeight() + textImage.getHeight() + 10)) / 2 - 10;

		g.setFont(font);
		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());
		g.drawImage(whaleImage,tx,ty,Graphics.TOP | Graphics.LEFT);
		ty	+= whaleImage.getHeight() + 10;
		// tx moves to the whale's right edge, and the RIGHT anchor lines the text image up with
		// it.
		tx	+= whaleImage.getWidth();
		g.drawImage(textImage,tx,ty,Graphics.TOP | Graphics.RIGHT);
		g.setColor(0x565656);
		g.drawString(message,getWidth() / 2,getHeight() - font.getHeight() - 3,Graphics.TOP | Graphics.HCENTER);
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ib");
	}

	public void keyPressed(int keyCode)
	{
		MultiME.globalKeyPressed(this,keyCode);
	}

	public void __keyPressed(int k)
	{
	}

	public void keyRepeated(int keyCode)
	{
		MultiME.globalKeyRepeated(this,keyCode);
	}

	public void __keyRepeated(int k)
	{
	}

	public void keyReleased(int keyCode)
	{
		MultiME.globalKeyReleased(this,keyCode);
	}

	public void __keyReleased(int k)
	{
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
