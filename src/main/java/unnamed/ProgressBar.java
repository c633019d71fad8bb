/*
 * Draws a progress panel on a Canvas, or just an hourglass image when showing is false, and passes
 * cancel keys to FtpMid. Layout is measured once, at construction, from the small system font and
 * the canvas width. setProgress turns progress over maximum into a filled width and repaints only
 * while active. start and stop toggle active and re-arm the one-shot flag read by consumeFirst.
 * showing is a public field that is only read here.
 */
package unnamed;

import ftpmid.FtpMid;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class ProgressBar
{
	/* Public
	*/
	public long maximum				= 0;
	public String title				= "";
	public String subtitle			= "";
	public boolean active			= false;
	public boolean showing			= false;
	public static Image hourglassImage= null;

	/* Private
	*/
	private long progress			= 0;
	private Canvas canvas			= null;
	private Font font				= null;
	private int fontHeight;
	private int barWidth			= 0;
	private int totalHeight			= 0;
	private int barHeight			= 0;
	private int barWidthWithPadding	= 0;
	private int barWidthFilled		= 0;
	private int padding				= 0;
	private static int cancelKey	= 0;
	private FtpMid ftpMid			= null;
	private boolean pendingFirst	= true;

	static
	{
		MultiME.classLoaded("id");
	}

	public ProgressBar(Canvas canvas, FtpMid ftpMid)
	{
		this.canvas		= canvas;
		this.ftpMid		= ftpMid;
		cancelKey		= Keys.cancelKey;
		initLayout();
	}

	private void initLayout()
	{
		try
		{
			// A load failure is ignored, so hourglassImage keeps its earlier value.
			hourglassImage = MultiME.createImage("/hourglass.png","id");
		}
		catch(IOException e)
		{

		}
		font				= Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		fontHeight			= font.getHeight();
		// The panel is 12 px narrower than the canvas, and the inner bar is 6 px narrower again,
		// leaving 3 px of padding on each side.
		barWidth			= canvas.getWidth() - 12;
		barHeight			= font.getHeight() + 2;
		barWidthWithPadding	= barWidth - 6;
		// Title line, bar and subtitle line with 1 px gaps. With a 10 px font, the bar is 12 px
		// and the total is 36 px.
		totalHeight			= 1 + fontHeight + 1 + barHeight + 1 + fontHeight + 1;
		padding				= 3;
	}

	public final int getWidth(boolean isActive)
	{
		if(isActive)
			return barWidth;
		else
			return hourglassImage.getWidth();
	}

	public final int getHeight(boolean isActive)
	{
		if(isActive)
			return totalHeight;
		else
			return hourglassImage.getHeight();
	}

	public final boolean consumeFirst()
	{
		// Returns true once after construction and after each start or stop.
		if(pendingFirst) { pendingFirst = false; return true; }
		else return false;
	}

	public final void paintBar(Graphics g)
	{
		// Drawing starts at the clip origin, so the caller's clip sets where the panel appears.
		int x		= g.getClipX();
		int y		= g.getClipY();

		if(!showing)
		{
			g.drawImage(hourglassImage,x,y,Graphics.TOP | Graphics.LEFT);
			return;
		}

		g.setFont(font);
		g.setColor(0xe1e1e1);
		g.fillRect(x,y,barWidth,totalHeight);
		g.setColor(0);
		g.drawRect(x,y,barWidth - 1,totalHeight - 1);
		y			+= 1;
		g.drawString(title,x + 3,y,Graphics.TOP | Graphics.LEFT);
		y			+= fontHeight + 1;

		g.setColor(0xffffff);
		g.fillRect(x + padding,y,barWidthWithPadding,barHeight);
		g.setColor(0xb3ecd2);
		g.fillRect(x + padding,y,barWidthFilled,barHeight);
		g.setColor(0);
		g.drawRect(x + padding,y,barWidthWithPadding - 1,barHeight - 1);
		y			+= barHeight + 1;

		x			+= barWidth / 2;
		g.drawString(subtitle,x,y,Graphics.TOP | Graphics.HCENTER);
	}

	public final void setProgress(long progress)
	{
		this.progress				= progress;
		if(maximum != 0)
		{
			if(this.progress <= maximum)
				barWidthFilled		= (int)((this.progress * barWidthWithPadding) / maximum);
			else
				barWidthFilled		= barWidthWithPadding;
		}
		else barWidthFilled			= barWidthWithPadding;
		if(active) canvas.repaint();
	}

	public final void start()
	{
		active						= true;
		pendingFirst				= true;
		canvas.repaint();
	}

	public final void stop()
	{
		active						= false;
		pendingFirst				= true;
		canvas.repaint();
	}

	public final void handleKey(int keyCode)
	{
		// The 7 key cancels as well as the configured key, but only while showing.
		if((keyCode == cancelKey || keyCode == Canvas.KEY_NUM7) && showing)
		{
			// Stopping first clears active and repaints before FtpMid is told to cancel.
			stop();
			ftpMid.progressBarCancel();
		}
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("id");
		// The image is loaded again by the next constructor call.
		hourglassImage = null;
	}

	public static void staticSuperCleaningRoutine()
	{
		cancelKey = 0;
		hourglassImage = null;
	}
}
