/*
 * Shows a Bluetooth device search screen whose background thread calls repaint about every 10 ms
 * while the searcher fills deviceNames and deviceCount. paint draws either a scrolling list of
 * names with the selection in green under an animated radar sweep, or a moving progress bar while
 * connecting. Up/down keys move the selection, and the connect command passes the chosen index to
 * the searcher. When waitingForGps is set, the thread finds Config.gpsDeviceName among the results
 * and connects to it. On a normal loop exit it calls mapCanvas.onGpsPicked.
 */
package unnamed;

import CyvoRix.MapCanvas;

import app.MapMidlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;
import multime.misc.PublicKeys;

public final class DeviceSearchCanvas extends Canvas implements Runnable,
        CommandListener, PublicKeys {
    private FakeMIDlet midlet;
    private MapCanvas mapCanvas;
    public BluetoothSearch searcher;
    /**
     * Cleared only by run itself; once false, the loop ends on its next check.
     */
    private boolean running = true;
    /**
     * When true the loop stops and run skips the onGpsPicked call.
     */
    public boolean stopRequested = false;
    private String[] items;
    /**
     * -1 means no row is selected, and connect is ignored until a row is chosen.
     */
    private int selectedIndex = -1;
    /**
     * Row count past which the list scrolls; for a 320-pixel-high canvas, (320-20)/20/2 = 7.
     */
    private int visibleRows;
    private final int width;
    private final int height;
    private boolean connecting = false;
    /**
     * Left edge of the progress bar's moving block, stepped one pixel per paint.
     */
    private int dotX = 10;
    /**
     * Radar sweep angle in degrees, advanced by 3 per frame.
     */
    private int angle = 0;
	public boolean waitingForGps = false;
    public Command connectCommand = new Command(Localizer.getString("connect"), Command.ITEM, 1);
    public Command backCommand = new Command(Localizer.getString("back"), Command.BACK, 99);
    
    
    
    
    /**
     * searcher is assigned before the thread starts because run exits at once if searcher is null.
     */
    public DeviceSearchCanvas(FakeMIDlet midlet, MapCanvas mapCanvas) {
        super();
        this.midlet = midlet;
        this.mapCanvas = mapCanvas;
        width = getWidth();
        height = getHeight();
        dotX = width / 2 - 40;
        visibleRows = (height - 20) / 20 / 2;
            addCommand(backCommand);
            addCommand(connectCommand);
        searcher = new BluetoothSearch(this);
        Thread t = new Thread(this);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Returns to the unselected, non-connecting list state and empties the searcher's results.
     */
    public final void reset() {
        selectedIndex = -1;
        connecting = false;
        searcher.clearResults();
    }

    public final void commandAction(Command c, Displayable d) {
        // If MultiME's preview handles the command, this screen does nothing with it.
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (d == this) {
            if (c == backCommand) {
                // Back stops GPS and shows the map canvas again.
                mapCanvas.stopGps(false);
                FakeDisplay.getDisplay(midlet).setCurrent(mapCanvas);
            } else if (c == connectCommand) {
                // A first connect starts a connection to the selected row; a connect while already
                // connecting cancels back to the list via reset.
                if (!connecting && selectedIndex != -1) {
                    searcher.connectTo(selectedIndex);
                    connecting = true;
                } else if (connecting) {
                    reset();
                }
            }
        }
    }
    
    /**
     * Static, so the blip's position and fade carry over between paints and are shared by every
     * instance.
     */
    private static int blipRadius;
    private static int blipAngle;
    private static int blipShade;    
    static
  {
    MultiME.classLoaded("ab");
    blipRadius = 0;
    blipAngle = 0;
    blipShade = 255;
  }

    /**
     * Draw the form.
     * 
     * @param g
     *            the graphics object.
     */
    public final void paint(Graphics g) {
        // Geometry comes from the clip; e.g. clip 0,0,240,320 with a 20-pixel font gives y=20,
        // centerX=120, centerY=170, maxRadius=min(240,300)/3=80.
        int x = g.getClipX();
        int y = g.getClipY() + g.getFont().getHeight();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int centerX = (x + clipWidth) / 2;
        int centerY = (y + clipHeight) / 2;
        int maxRadius = (clipWidth - x) > (clipHeight - y) ? clipHeight - y : clipWidth - x;
        maxRadius /= 3;
        g.setColor(0x0ffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        try {
            items = searcher.deviceNames;
            if (connecting) {
                // draw a bar
                g.drawString(Localizer.getString("connecting"), width / 2 - 40, height / 2
                        - 12, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRect(width / 2 - 40, height / 2 - 10, 80, 20);
                g.fillRect(dotX, height / 2 - 10, 5, 20);
                // The block runs from center-45 to center+40, then wraps; with width 240 the frame
                // spans 80..200.
                dotX = dotX >= width / 2 + 40 ? width / 2 - 45 : dotX + 1;
                // White strips just outside the frame hide the part of the block that is past
                // either edge.
                g.setColor(0x0ffffff);
                g.fillRect(width / 2 - 45, height / 2 - 10, 5, 21);
                g.fillRect(width / 2 + 40 + 1, height / 2 - 10, 5, 21);
                g.setColor(0x0);
                return;
            }
            int j;
            for (j = 0; j < searcher.deviceCount; j++) {
                int scrOff = 0;

                // Scrolling applies only when the rows need more than height-40 pixels; e.g.
                // visibleRows 7 and selection 10 give scrOff 60, so row 10 is drawn at y
                // 20+200-60=160.
                if (searcher.deviceCount * 20 > height - 20 * 2) {
                    if (selectedIndex > visibleRows) {
                        scrOff = (selectedIndex - visibleRows) * 20;
                    }
                }
                if (items[j] != null) {
                    if (j == selectedIndex) {
                        g.setColor(0x00ff00);
                        g.drawString(items[j], 0, (20 + j * 20 - scrOff), Graphics.TOP
                                | Graphics.LEFT);
                        g.setColor(0x000000);
                    } else {
                        g.drawString(items[j], 0, (20 + j * 20 - scrOff), Graphics.TOP
                                | Graphics.LEFT);
                    }
                }
            }
            // The header band is painted after the list so that scrolled rows under it are
            // covered.
            g.setColor(0x0ffffff);
            g.fillRect(0, 0, width, 20);
            g.setColor(0x0);
            g.drawString(Localizer.getString(!searcher.searchDone ? "searchgoes"
                    : "searchdone"), 0, 0, Graphics.TOP | Graphics.LEFT);

            // draw the radar interface
            if (searcher.searchDone) {
                return;
            }
            Random r = new Random();
            // 359 becomes 362 and then 2 on the next frame, so the angle never grows without
            // bound.
            angle = angle >= 360 ? angle - 360 : angle + 3;
            // When the blip has faded to white it restarts as black at the current angle, with a
            // random radius from 7 to maxRadius-1. If maxRadius is 7 or less, nextInt throws and
            // the catch ends this frame.
            if (blipShade >= 0xff) {
                blipShade = 0x00;
                blipRadius = r.nextInt(maxRadius - 7) + 7;
                blipAngle = angle;
            }
            // It takes 51 frames of +5 to fade from 0 back to 255.
            blipShade = blipShade + 5;
            
            // x uses sin and y uses cos, so angle 0 points straight down and a growing angle turns
            // the line clockwise on screen.
            g.drawLine(centerX, centerY, (int) (centerX + maxRadius
                    * Math.sin(Math.toRadians(angle))), (int) (centerY + maxRadius
                    * Math.cos(Math.toRadians(angle))));
            // Each ring gets a 20-degree black arc starting at angle-90 and drawn with a negative
            // extent, which puts it on the line's trailing side.
            g.drawArc(centerX - maxRadius / 4, centerY - maxRadius / 4,
                    2 * (maxRadius / 4), 2 * (maxRadius / 4), angle - 90, -20);
            g.drawArc(centerX - 2 * maxRadius / 4, centerY - 2 * maxRadius
                    / 4, 2 * (2 * maxRadius / 4), 2 * (2 * maxRadius / 4),
                    angle - 90, -20);
            g.drawArc(centerX - 3 * maxRadius / 4, centerY - 3 * maxRadius
                    / 4, 2 * (3 * maxRadius / 4), 2 * (3 * maxRadius / 4),
                    angle - 90, -20);
            g.drawArc(centerX - maxRadius, centerY - maxRadius
                    , 2 * (maxRadius / 1), 2 * (maxRadius / 1), angle - 90, -20);
            // The tail continues in lighter greys at contiguous offsets: 20+30 at 0x60, 50+40 at
            // 0xa0, 90+30 at 0xc0 and 120+20 at 0xe0, fading out behind the sweep.
            g.setColor(0x00606060);
            g.drawArc(centerX - maxRadius / 4, centerY - maxRadius / 4,
                    2 * (maxRadius / 4), 2 * (maxRadius / 4), angle - 90 - 20,
                    -30);
            g.drawArc(centerX - 2 * maxRadius / 4, centerY - 2 * maxRadius
                    / 4, 2 * (2 * maxRadius / 4), 2 * (2 * maxRadius / 4),
                    angle - 90 - 20, -30);
            g.drawArc(centerX - 3 * maxRadius / 4, centerY - 3 * maxRadius
                    / 4, 2 * (3 * maxRadius / 4), 2 * (3 * maxRadius / 4),
                    angle - 90 - 20, -30);
            g.drawArc(centerX - maxRadius, centerY - maxRadius, 2 * (maxRadius
                    / 1), 2 * (maxRadius / 1), angle - 90 - 20, -30);
            g.setColor(0x00a0a0a0);
            g.drawArc(centerX - maxRadius / 4, centerY - maxRadius / 4,
                    2 * (maxRadius / 4), 2 * (maxRadius / 4), angle - 90 - 50,
                    -40);
            g.drawArc(centerX - 2 * maxRadius / 4, centerY - 2 * maxRadius
                    / 4, 2 * (2 * maxRadius / 4), 2 * (2 * maxRadius / 4),
                    angle - 90 - 50, -40);
            g.drawArc(centerX - 3 * maxRadius / 4, centerY - 3 * maxRadius
                    / 4, 2 * (3 * maxRadius / 4), 2 * (3 * maxRadius / 4),
                    angle - 90 - 50, -40);
            g.drawArc(centerX - maxRadius, centerY - maxRadius, 2 * (maxRadius
                    / 1), 2 * (maxRadius / 1), angle - 90 - 50, -40);
            g.setColor(0x00c0c0c0);
            g.drawArc(centerX - maxRadius / 4, centerY - maxRadius / 4,
                    2 * (maxRadius / 4), 2 * (maxRadius / 4), angle - 90 - 90,
                    -30);
            g.drawArc(centerX - 2 * maxRadius / 4, centerY - 2 * maxRadius
                    / 4, 2 * (2 * maxRadius / 4), 2 * (2 * maxRadius / 4),
                    angle - 90 - 90, -30);
            g.drawArc(centerX - 3 * maxRadius / 4, centerY - 3 * maxRadius
                    / 4, 2 * (3 * maxRadius / 4), 2 * (3 * maxRadius / 4),
                    angle - 90 - 90, -30);
            g.drawArc(centerX - maxRadius, centerY - maxRadius, 2 * (maxRadius
                    / 1), 2 * (maxRadius / 1), angle - 90 - 90, -30);
            g.setColor(0x00e0e0e0);
            g.drawArc(centerX - maxRadius / 4, centerY - maxRadius / 4,
                    2 * (maxRadius / 4), 2 * (maxRadius / 4), angle - 90 - 120,
                    -20);
            g.drawArc(centerX - 2 * maxRadius / 4, centerY - 2 * maxRadius
                    / 4, 2 * (2 * maxRadius / 4), 2 * (2 * maxRadius / 4),
                    angle - 90 - 120, -20);
            g.drawArc(centerX - 3 * maxRadius / 4, centerY - 3 * maxRadius
                    / 4, 2 * (3 * maxRadius / 4), 2 * (3 * maxRadius / 4),
                    angle - 90 - 120, -20);
            g.drawArc(centerX - maxRadius, centerY - maxRadius, 2 * (maxRadius
                    / 1), 2 * (maxRadius / 1), angle - 90 - 120, -20);
            // Writes the shade into all three colour bytes for a grey; shade 100 gives 0x646464.
            g.setColor(blipShade + (blipShade << 8) + (blipShade << 16));
            // Draws a 4x4 circle centered on the blip's polar position from the radar center.
            g.drawArc((int) (centerX + blipRadius * Math.sin(Math.toRadians(blipAngle)) - 2), (int) (centerY + blipRadius * Math.cos(Math.toRadians(blipAngle)) - 2), 4, 4, 0,
                    360);
        } catch (Throwable ex) {
            // ignore
        }
    }

    public void keyPressed(int keyCode) {
        // Keys go to MultiME rather than being handled here; selection movement is in
        // __keyPressed.
        MultiME.globalKeyPressed(this, keyCode);
    }


	public final void run() {
		// set once a connection to the last used device has been started
		boolean connectingToLast = false;
		while (running & !stopRequested) {
                repaint();
			if (searcher == null) {
				break;
			}
			
			// A found target together with a non-empty last error ends the loop, and onGpsPicked
			// then follows.
			if (searcher.targetFound && BluetoothSearch.getLastError().compareTo("") != 0) {
				running = false;
			}
			if (waitingForGps) {
				if (searcher.hasDevices()) {
					// find the last used device in the results
					int index = -1;
					// Takes the first result whose name equals the configured GPS device.
					for (int i = 0; i < searcher.deviceNames.length; i++) {
						if (searcher.deviceNames[i] != null && 
							searcher.deviceNames[i].equals(Config.gpsDeviceName)) {
							index = i;
							break;
						}
					}
					// If the device is missing, GPS is stopped and run returns without calling
					// onGpsPicked.
					if (index == -1) {
						// device not found
						running = false;
						mapCanvas.stopGps(false);
						return;
					}
					
					MapMidlet.playGPSFoundSound();
					// Clearing waitingForGps makes the lookup and connect happen only once.
					waitingForGps = false;
					connectingToLast = true;
					searcher.connectTo(index);
					connecting = true;
				}
			}
			
			if (connectingToLast) {
				// A connection error clears both flags, but the loop keeps running until the
				// condition checked above or a stop request ends it.
				if (BluetoothSearch.getLastError().compareTo("") != 0) {
					waitingForGps = false;
					connectingToLast = false;
				}
			}
	
			try {
				// The 10 ms sleep sets the repaint and polling rate.
				Thread.sleep(10);
			} catch (Exception e) {
			}
        }
		if (!stopRequested) {
			if (Config.debugLog) {
				Logger2.append("BT Canvas startGPS");
			}
			mapCanvas.onGpsPicked();
        }
	}

    public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ab");
    // Setting blipShade to 255 makes the next radar frame pick a new blip; radius and angle are
    // left as they are.
    blipShade = 255;
  }

	public void keyRepeated(int keyCode) {
	    MultiME.globalKeyRepeated(this, keyCode);
	}
    
    public void __keyPressed(int keyCode) {
        // From -1 with three devices, DOWN gives 0. UP stops at 0, and UP from -1 stays at -1.
        switch (getGameAction(keyCode)) {
            case UP: {
                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : selectedIndex;
                break;
            }
            case DOWN: {
                selectedIndex = selectedIndex < searcher.deviceCount - 1 ? selectedIndex + 1 : selectedIndex;
                break;
            }
                
        }
    }
    
    public void __keyRepeated(int keyCode) {
    }
    
    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
    }
    
    
    public static void staticSuperCleaningRoutine()
  {
    // With a shade of 0 the blip stays at the center, with radius 0, and fades for 51 frames
    // before a new position is picked.
    blipRadius = 0;
    blipAngle = 0;
    blipShade = 0;
  }  
}
