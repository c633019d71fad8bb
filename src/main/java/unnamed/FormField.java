/*
 * Models one form control by its single-character type code and measures, paints, encodes and
 * edits it. Type 'h' has zero size and is never painted, and 'i' takes its size from hiddenWidth
 * and hiddenHeight. 'c' and 'r' are drawn as check and radio marks, 'x', 'p' and 'a' are text
 * boxes of maxWidth, 'b', 'u' and 'e' get a grey framed look, and 's' is a select list. Select
 * options live in three parallel jagged arrays of 50-entry rows; addOption fills them, and
 * showMenu shows one row at a time through OptionList. paint caches the wrapped text in
 * wrappedValue and only rewraps after it is set back to null.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class FormField {
    public char type;
    public String name;
    public String value;
    public String wrappedValue = null;
    public String action;
    public Image icon;
    /**
     * Row of 50 options currently shown in the menu and targeted by selectOption and
     * setSelectedOptions.
     */
    public int currentRow = 0;
    public int optionCount = 0;
    /**
     * Twice the summed length of the names of all added options.
     */
    public int totalLength = 0;
    public String[][] optionNames = null;
    public String[][] optionValues = null;
    public boolean[][] optionSelected = null;
    /**
     * Number of options added so far, which is also the flat index where addOption puts the next
     * one.
     */
    public int optionIndex = 0;
    public boolean selected;
    public boolean multiple;
    public boolean dirty;
    public static Font font;
    public boolean focused;
    public int minWidth;
    public int groupIndex = -1;
    public int hiddenWidth;
    private int maxWidth;
    public int hiddenHeight;
    public OptionList menu;
    /**
     * Shared, lazily decoded images: slots 0 and 1 hold the checked and unchecked check box, 2 and
     * 3 the checked and unchecked radio, and 4 the select image.
     */
    private static Image[] icons;

    static {
        MultiME.classLoaded("ez");
        font = null;
        icons = new Image[5];
    }

    public FormField(char componentType, String fieldName, String initialValue, String submitName, String iconPath, int minSize, int maxSize) {
        type = componentType;
        name = fieldName;
        value = initialValue;
        action = submitName;
        selected = false;
        multiple = false;
        minWidth = minSize;
        maxWidth = maxSize;
        // Without an icon path, icon stays null and text is drawn flush with the left inset.
        if (iconPath != null) icon = Texts.loadImage(iconPath);
    }

    public FormField(char componentType, String fieldName, String initialValue, String selectionName, boolean checkboxSelected, int minSize, int maxSize) {
        this(componentType, fieldName, initialValue, selectionName, null, minSize, maxSize);
        // Records the initial checked state after the shared constructor has reset selected to
        // false.
        selected = checkboxSelected;
    }

    public FormField(char componentType, String fieldName, String initialValue, String submitName, int minSize, int maxSize, boolean multipleChoice, int optionCountValue) {
        this(componentType, fieldName, initialValue, submitName, null, minSize, maxSize);
        multiple = multipleChoice;
        optionCount = optionCountValue;
        // Options are stored in rows of 50
        int rows = optionCount / 50;
        int remainder = optionCount % 50;
        // Row count rounds up: 120 options give rows 2 and remainder 20, so three rows of 50, 50
        // and 20; exactly 100 gives two full rows and no empty tail row.
        optionNames = new String[rows + (remainder > 0 ? 1 : 0)][];
        optionValues = new String[rows + (remainder > 0 ? 1 : 0)][];
        optionSelected = new boolean[rows + (remainder > 0 ? 1 : 0)][];
        for (int i = 0; i < rows + (remainder > 0 ? 1 : 0); i++) {
            optionNames[i] = new String[i == rows ? remainder : 50];
            optionValues[i] = new String[i == rows ? remainder : 50];
            optionSelected[i] = new boolean[i == rows ? remainder : 50];
        }
    }

    private Image getIcon() {
        // Check and radio images are skipped when Texts.imagesDisabled is set, and the null result
        // makes callers draw shapes instead; each image is decoded once and then shared by all
        // fields.
        if (type == 'c' && !Texts.imagesDisabled) {
            if (selected) {
                if (icons[0] == null) icons[0] = Image.createImage(Texts.readResource("/cbs.png", 304), 0, 304);
                return icons[0];
            } else {
                if (icons[1] == null) icons[1] = Image.createImage(Texts.readResource("/cbu.png", 298), 0, 298);
                return icons[1];
            }
        } else if (type == 'r' && !Texts.imagesDisabled) {
            if (selected) {
                if (icons[2] == null) icons[2] = Image.createImage(Texts.readResource("/rbs.png", 281), 0, 281);
                return icons[2];
            } else {
                if (icons[3] == null) icons[3] = Image.createImage(Texts.readResource("/rbu.png", 273), 0, 273);
                return icons[3];
            }
        } else if (type == 's') {
            if (icons[4] == null) icons[4] = Texts.loadImage("/sa.png");
            return icons[4];
        } else {
            return null;
        }
    }

    /**
     * Text-like types take the Texts.measureFont value, or the icon height for 'x' if taller, plus
     * 8 for frame and insets, so a value of 14 gives 22.
     */
    public final int getHeight() {
        int height;
        if (type == 'h') {
            height = 0;
        } else if (type == 'i') {
            height = hiddenHeight;
        } else if (type == 'c' || type == 'r') {
            Image checkIcon = getIcon();
            if (checkIcon != null) {
                height = (short) (checkIcon.getHeight() + 2);
            } else {
                height = Texts.measureFont(font, false);
            }
        } else {
            height = (short) Texts.measureFont(font, false);
            if (type == 'x' && icon != null) height = (short) Math.max(icon.getHeight(), height);
            height = (short) (height + 8);
        }
        return height;
    }

    /**
     * isMinVariant only changes the gap after a check or radio image, 1 pixel instead of 5.
     */
    public final int getWidth(boolean isMinVariant) {
        int width;
        if (type == 'h') {
            width = 0;
        } else if (type == 'i') {
            width = hiddenWidth;
        } else if (type == 'x' || type == 'p' || type == 'a') {
            width = maxWidth;
        } else if (type == 'c' || type == 'r') {
            Image checkIcon = getIcon();
            if (checkIcon != null) {
                width = checkIcon.getWidth() + (isMinVariant ? 1 : 5);
            } else {
                width = Texts.measureFont(font, false);
            }
        } else {
            // Other types are sized to their text plus 9 and capped at maxWidth; a select measures
            // "X" 13 times and adds its height for the arrow square, so an X of 7 and height 22
            // give 91 + 22 + 9 = 122.
            String displayText = value;
            if (type == 's') displayText = "X";
            width = Texts.measureText(font, displayText, false);
            if (type == 's') width = width * 13;
            if (type == 's') width = width + getHeight();
            width = width + 9;
            if (width >= maxWidth) width = maxWidth;
        }
        return width;
    }

    public final void paint(Graphics g, int x, int y) {
        if (type == 'h') return;
        if (type == 'i') return;
        // Width and height lose 3 while the origin moves in by 1, so drawing stays inside the
        // measured box.
        int width = getWidth(false) - 1;
        int height = getHeight() - 1;
        x++;
        y++;
        width -= 2;
        height -= 2;
        // Colours are 0xRRGGBB: white fill, dark grey marks and a black outline for the drawn
        // radio circle; the 'b', 'u' and 'e' types switch to a light grey fill.
        int bgColor = 16777215;
        int markColor = 2236962;
        int frameColor = 0;
        if (type == 'b' || type == 'u' || type == 'e') bgColor = 15132390;
        if (type == 's') frameColor = 5592405;
        if (type == 'c') {
            Image checkIcon;
            // With an image, the area is cleared and the image drawn; without one, a box is drawn
            // and a selected box gets an X from corner to corner, inset by 2.
            if ((checkIcon = getIcon()) != null) {
                g.setColor(bgColor);
                g.fillRect(x, y, width, height);
                g.drawImage(checkIcon, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            drawBox(g, bgColor, x, y, width, height, icon);
            if (selected) {
                x += 2;
                y += 2;
                width -= 4;
                height -= 4;
                g.setColor(markColor);
                g.drawLine(x, y, x + width, y + height);
                g.drawLine(x + width, y, x, y + height);
            }
            return;
        }
        if (type == 'r') {
            Image radioIcon;
            if ((radioIcon = getIcon()) != null) {
                g.drawImage(radioIcon, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            int diameter = 8;
            int inset = 0;
            // The 8-pixel circle is centred across the width, and the same offset is used
            // vertically, so it sits centred only when the area is square.
            int offset = (width - diameter) / 2;
            g.setColor(bgColor);
            g.fillArc(x + offset, y + offset, diameter, diameter, 0, 360);
            g.setColor(frameColor);
            g.drawArc(x + offset, y + offset, diameter, diameter, 0, 360);
            if (selected) {
                g.setColor(markColor);
                g.fillArc(x + offset + 1 + inset, y + offset + 1 + inset, diameter - 2, diameter - 2, 0, 360);
            }
            return;
        }
        String displayText = value;
        if ((displayText == null || displayText.length() == 0) && action != null && action.equals("search:///") && type == 'x') {
            displayText = Texts.getText(103);
        }
        if (type == 'p') {
            displayText = "";
            // One asterisk per character of value, so value must be non-null for 'p'.
            for (int i = 0; i < value.length(); i++) {
                displayText = displayText + "*";
            }
        }
        if (type == 'x' || type == 'p' || type == 'a' || type == 's') {
            drawBox(g, bgColor, x, y, width, height, icon);
            if (type == 's') {
                Texts.drawFrame(g, x + width - height + 1, y, height, height, focused);
                int arrowSize = 6;
                g.setColor(0);
                int arrowX = x + width - height / 2 - 3;
                int arrowY = y + height / 2 - 1;
                // Draws lines of 6, 4, 2 and 0 pixels, each one pixel lower and one further right,
                // forming a downward triangle in the square at the right end; the text area then
                // loses that square's width.
                for (int i = arrowSize; i >= 0; i -= 2) {
                    g.drawLine(arrowX, arrowY, arrowX + i, arrowY);
                    arrowX++;
                    arrowY++;
                }
                width -= height;
            }
            x += 3;
            y += 3;
            width -= 6;
            height -= 6;
        }
        if (type == 'b' || type == 'u' || type == 'e') {
            // These types get a frame from Texts.drawFrame, always drawn unfocused, before the
            // same 3-pixel inset as text boxes.
            Texts.drawFrame(g, x, y, width + 1, height, false);
            x += 3;
            y += 3;
            width -= 6;
            height -= 6;
        }
        g.setColor(markColor);
        // Saves the clip so text can be clipped to the inner area, and restores it after drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, width + 1, height + 1);
        // A select shows the name of its one selected option, or "..." as soon as a second
        // selected option is found; with none selected, value is shown.
        if (type == 's' && optionSelected != null && optionNames != null) {
            boolean hasSelection = false;
            for (int i = 0; i < optionCount; i++) {
                if (!optionSelected[i / 50][i % 50] || optionNames[i / 50][i % 50] == null) continue;
                if (hasSelection) {
                    displayText = "...";
                    break;
                }
                hasSelection = true;
                displayText = optionNames[i / 50][i % 50];
            }
        }
        if (displayText != null) {
            if (wrappedValue == null) {
                // Wrapping runs only while wrappedValue is null, so later paints reuse the first
                // wrapped text even if displayText has changed.
                wrappedValue = Texts.wrap(font, displayText, width, false);
            }
            // When there is an icon, the text starts 3 pixels after it.
            Texts.drawText(g, font, wrappedValue, icon == null ? x : x + icon.getWidth() + 3, y, Graphics.TOP | Graphics.LEFT, bgColor, false);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills the box, draws the optional icon at the left edge, outlines the box in dark grey and
     * adds light grey lines just inside its top and left edges.
     */
    private static void drawBox(Graphics g, int bgColor, int x, int y, int width, int height, Image icon) {
        g.setColor(bgColor);
        g.fillRect(x, y, width, height);
        g.setColor(6052956);
        // LEFT|VCENTER centres the icon vertically at the box's midline.
        if (icon != null) g.drawImage(icon, x + 3, y + height / 2 + 1, Graphics.LEFT | Graphics.VCENTER);
        g.drawRect(x, y, width, height);
        g.setColor(13684944);
        g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        g.drawLine(x + 1, y + 2, x + 1, y + height - 1);
    }

    public final void selectOption(int index) {
        // The bounds check runs before anything is cleared, so an out-of-range index or a
        // non-select field changes nothing.
        if (type == 's' && optionSelected != null && index >= 0 && index < optionSelected[currentRow].length) {
            for (int i = 0; i < optionSelected.length; i++) {
                // Every row gets a fresh all-false array, so only one option stays selected; the
                // index is marked only when its slot holds a value.
                optionSelected[i] = new boolean[optionSelected[i].length];
            }
            if (optionValues[currentRow][index] != null) {
                optionSelected[currentRow][index] = true;
            }
        }
    }

    /**
     * Value of the first selected option in flat order, or null when none; it needs the option
     * arrays, which only the select constructor creates.
     */
    public final String getSelectedValue() {
        for (int i = 0; i < optionCount; i++) {
            if (optionSelected[i / 50][i % 50]) {
                return optionValues[i / 50][i % 50];
            }
        }
        return null;
    }

    public final void setSelectedOptions(boolean[] selectedOptions) {
        // The caller's array itself becomes currentRow's selection after flags on empty slots are
        // cleared; it is ignored when longer than the options added so far or than the row.
        if (type == 's' && optionSelected != null
                && selectedOptions.length <= optionIndex
                && selectedOptions.length <= optionSelected[currentRow].length) {
            for (int i = 0; i < selectedOptions.length; i++) {
                if (selectedOptions[i] && optionValues[currentRow][i] == null) {
                    selectedOptions[i] = false;
                }
            }
            optionSelected[currentRow] = selectedOptions;
        }
    }

    /**
     * A select gives one pair per selected option joined by "&", so name "c" with selected values
     * "1" and "3" gives c=1&c=3 before Texts.encode escaping; type 'o' or a missing name or value
     * gives "".
     */
    public final String encodeValue() {
        String encoded;
        if (type == 's') {
            encoded = "";
            boolean first = true;
            for (int i = 0; i < optionCount; i++) {
                String optionValue = optionValues[i / 50][i % 50];
                if (optionSelected[i / 50][i % 50]) {
                    if (!first) encoded = encoded + "&";
                    first = false;
                    encoded = encoded + Texts.encode(name, false, true) + "=" + Texts.encode(optionValue, true, true);
                }
            }
            return encoded;
        } else if (name == null || value == null || type == 'o') {
            return "";
        } else {
            encoded = Texts.encode(name, false, true) + "=" + Texts.encode(value, true, true);
            return encoded;
        }
    }

    public final void addOption(String optionName, String optionValue, boolean isSelected) {
        if (optionName == null || optionValue == null) return;
        // The flat index maps to row optionIndex/50 and column optionIndex%50, so index 72 lands
        // in row 1, column 22; options beyond optionCount and those on non-select fields are
        // dropped without notice.
        if (type == 's' && optionNames != null && optionValues != null && optionSelected != null && optionIndex < optionCount) {
            int row = optionIndex / 50;
            int col = optionIndex % 50;
            optionNames[row][col] = optionName;
            optionValues[row][col] = optionValue;
            optionSelected[row][col] = isSelected;
            // A preselected option in a single-choice list makes its row the one the menu opens
            // on.
            if (!multiple && isSelected) currentRow = row;
            totalLength += optionName.length() * 2;
            optionIndex++;
        }
    }

    public final void showMenu(FormCommands commandHandler, int keyCode) {
        if (Texts.fullScreen) commandHandler.setFullScreenMode(false);
        // The list is built once and reused: multiple-choice selects get MULTIPLE, otherwise
        // EXCLUSIVE on Texts.platform 1 or 3 and IMPLICIT elsewhere, and the more command is added
        // only when options exceed one row of 50.
        if (menu == null) {
            if (type == 's' && multiple) {
                menu = new OptionList(Texts.getText(49), Choice.MULTIPLE, this);
            } else if (Texts.platform == 1 || Texts.platform == 3) {
                menu = new OptionList(Texts.getText(49), Choice.EXCLUSIVE, this);
            } else {
                menu = new OptionList(Texts.getText(49), Choice.IMPLICIT, this);
            }
            menu.addCommand(FormCommands.selectCommand);
            menu.addCommand(FormCommands.cancelCommand);
            if (optionCount > 50) menu.addCommand(FormCommands.moreCommand);
            FormCommands.attach(menu);
            menu.setCommandListener(commandHandler);
        }
        commandHandler.keyMode = Texts.keyMode && keyCode == 8;
        // Items are rebuilt from currentRow on every call, so changes made since the last showing
        // are picked up.
        menu.populateItems();
        AppController.show(menu);
    }

    // Static field initialization and reset methods
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ez");
        font = null;
        icons = new Image[5];
    }

    /**
     * Leaves icons null, so staticClinitSuperClone must run before getIcon is used again.
     */
    public static void staticSuperCleaningRoutine() {
        font = null;
        icons = null;
    }
}
