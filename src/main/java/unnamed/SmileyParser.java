/*
 * Splits a message into plain text runs and smileys and hands them, in order, to a MessageCanvas.
 * Each pass of render looks for every spelling in the code table from the current position, keeps
 * the earliest hit, and draws the text before it with drawText and the smiley with drawSmiley. It
 * then continues after the hit. The matches vector is scratch space on the instance, cleared at
 * each pass.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import multime.MultiME;

public final class SmileyParser {
    public ImageStrip smileyImages;
    private final Vector matches;
    private final String[][] smileyCodes;

    public SmileyParser(String[][] smileyCodes, String path, int frameWidth) {
        matches = new Vector();
        this.smileyCodes = smileyCodes;
        smileyImages = new ImageStrip();
        try {
            smileyImages.load(path, frameWidth);
        } catch (IOException ignore) {
        }
    }

    /**
     * Records only the first occurrence at or after startingIndex, as {index, length, row}; the
     * row index is the code later drawn.
     */
    private void findMatch(String message, String smiley, int code, int startingIndex) {
        int length = smiley.length();
        int index;
        if ((index = message.indexOf(smiley, startingIndex)) == -1) {
            return;
        }
        matches.addElement(new int[]{index, length, code});
    }

    public void render(MessageCanvas canvas, String message, int x, int y, int width,
                       int lineHeight, int startingIndex) {
        int startIndex = 0;
        while (true) {
            int count;
            matches.removeAllElements();
            for (int i = 0; i < smileyCodes.length; ++i) {
                for (int j = 0; j < smileyCodes[i].length; ++j) {
                    findMatch(message, smileyCodes[i][j],
                            i, startIndex);
                }
            }
            // With no hits left, any remaining text is drawn and rendering ends.
            if (matches.isEmpty()) {
                if ((count = message.length()) != startIndex) {
                    canvas.drawText(message.substring(startIndex, count),
                            x, y, width, lineHeight, startingIndex);
                }
                return;
            }

            int[] closest = null;
            count = matches.size();
            int[] temp;
            int minimum = 100000;

            // Strict less-than means that at equal positions the spelling listed first wins, so
            // with the ChatSession table ":-)" in row 0 beats ":-))" in a later row.
            for (int i = 0; i < count; ++i) {
                temp = (int[]) matches.elementAt(i);
                if (temp[0] < minimum) {
                    minimum = temp[0];
                    closest = temp;
                }
            }

            if (startIndex != minimum) {
                canvas.drawText(message.substring(startIndex, minimum),
                        x, y, width, lineHeight, startingIndex);
            }
            canvas.drawSmiley(closest[2], startingIndex);
            // Example: "hi :) x" draws "hi " and smiley 0, then sets startIndex to 3 + 2 = 5; the
            // next pass finds nothing and draws " x".
            startIndex = minimum + closest[1];
        }
    }

    static {
        MultiME.classLoaded("cz");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cz");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
