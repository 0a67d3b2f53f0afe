/*
 * Shows a message's text over a theme background on a GameCanvas and lets the user pick a theme
 * (mode 0), colour single characters with the digit keys (mode 1) or scroll a preview (mode 2).
 * All state is held in static fields shared by the methods, so the order of calls matters. The
 * constructor loads the theme list and setMode picks the commands. loadText then wraps the text,
 * builds the emoticon sprites and sets textLength, and restoreTheme decodes the draft's suffix,
 * whose colour array is sized from textLength. start launches a thread that steps the sprites,
 * repaints the off-screen buffer and flushes it, paced at about 200 ms, and the commands that
 * leave the screen encode the theme index and per-character colours back into the draft's suffix.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

public final class ComposeCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * The run loop keeps going only while this field holds the running thread; stop sets it to
     * null and start replaces it, so an older thread exits at its next check.
     */
    private volatile Thread thread;
    /**
     * All fields are static, so every instance shares the same draft, text, sprites and cursor.
     */
    private static MainMIDlet midlet;
    private static Message2 draft;
    /**
     * Collects the sprites replaceEmoticons creates while wrapText runs; wrapText copies them into
     * sprites and then sets this field to null, so loadText must create it again before each wrap.
     */
    private static Vector pendingSprites = null;
    /**
     * Holds the emoticon sprites; paint draws it with its origin at (5, textTop), the origin the
     * text also uses, so sprite positions are relative to the first text row.
     */
    private static LayerManager layers = null;
    private static Graphics graphics = null;
    /**
     * Picture themes keep their scaled image here; null means the background is filled with
     * backgroundColor.
     */
    private static Image background = null;
    private static Image scrollIcon = null;
    private static Vector themes;

    /**
     * Filled from pendingSprites in the same order; spriteCount counts the same sprites, since
     * loadText resets both before wrapping.
     */
    private static StepSprite[] sprites = null;
    /**
     * The wrapped lines, with each emoticon text already replaced by padding spaces; character
     * offsets into colorIndexes are counted over these lines in order.
     */
    private static String[] lines = null;
    
    
     /**
      * Parallel arrays with one entry per theme line: display name, colour field (hex RGB or a
      * .png resource name) and text colour.
      */
     private static String[] themeNames = null;
    private static String[] themeColors = null;
    private static int[] themeTextColors = null;
    /**
     * One entry per character of the wrapped text: a PALETTE index, or PALETTE.length for a
     * character with no colour of its own; null while no character has been coloured.
     */
    private static int[] colorIndexes = null;
    private static int spriteCount = 0;
    private static int lineCount = 0;
          
    /**
     * Set by start and cleared by stop; paint also clears it when the layer manager holds no
     * sprites.
     */
    public static boolean running = false;
    
    /**
     * Characters in the wrapped text after emoticon substitution; replaceEmoticons adjusts it as
     * it pads lines, and colorIndexes is sized from it.
     */
    private static int textLength = 0;

    /**
     * Height of the top picture area for a picture theme, 0 for a plain colour; it shifts textTop
     * down and shrinks visibleLines.
     */
    private static int bgHeight = 0;
    private static int textTop = 5;
    
    /**
     * Column of the cursor within its line in mode 1; in mode 0 it must be 0 for Up and Down to
     * change the theme.
     */
    private static int cursorChar;
    private static int themeIndex;
    private static int cursorRow; 
    private static int textColor;
    private static int backgroundColor; 
    private static int lineHeight; 
    /**
     * Index of the first wrapped line shown at the top of the text area.
     */
    private static int scrollLine; 
    /**
     * Text rows that fit between bgHeight and the bottom, less one; sprites on rows at or beyond
     * it are hidden.
     */
    private static int visibleLines; 
    /**
     * Screen row of the cursor in mode 1, so the cursor's line is lines[lineOffset + scrollLine].
     */
    private static int lineOffset; 
    /**
     * 0 chooses a theme, 1 colours characters, 2 scrolls a preview; it decides what paint draws
     * and what the arrow keys do.
     */
    private static int mode; 
    /**
     * Selects the command set setMode shows: 0 and 2 offer forwarding, 1 and 3 offer sending.
     */
    private static int submode; 
    private static int width; 
    private static int centerX; 
    private static int height; 
    /**
     * Time of the previous throttleFrame call; it starts at 0, so the first frame does not wait.
     */
    private static long lastFrameTime; 
    
    private static Command sendCommand; 
    private static Command replyCommand; 
    private static Command forwardCommand; 
    private static Command deleteCommand; 
    private static Command previewCommand; 
    private static Command editEnvCommand; 
    private static Command editFontCommand; 
    private static Command editTextCommand; 
    private static Command helpCommand; 
    private static Command exitCommand; 
    private static Command backCommand; 

    /**
     * Digit keys 1 to 9 pick entries 0 to 8; index 9, one past the end, marks an uncoloured
     * character, which is drawn in textColor.
     */
    private static final int[] PALETTE = new int[]{
        0x000000, 0xFF0033, 0xFF6600, 0xFFFF00, 0x009900, 0x0000FF, 0x660099, 0xFF66FF, 0xFFFFFF
    };

    /**
     * Caches the screen size, computes the rows that fit, loads the theme list and builds the
     * commands; text and theme are loaded later by loadText and restoreTheme.
     */
    public ComposeCanvas(MainMIDlet midlet, Message2 draft) {
        // Passing false keeps key events flowing to keyPressed and keyRepeated.
        super(false);
        setTitle("i-SMS Warna");
        ComposeCanvas.midlet = midlet;
        ComposeCanvas.draft = draft;
        width = getWidth();
        height = getHeight();
        centerX = (width >> 1);  
        lineHeight = UiStyle.lineHeight;
        // Rows are at least 18 pixels apart even with a smaller font.
        if(lineHeight < 18){
            lineHeight = 18;
        }
        // bgHeight is whatever the static field holds from an earlier theme; selectTheme
        // recomputes this. For example height 208, bgHeight 0 and lineHeight 18 give 208 / 18 =
        // 11, less one, so 10 rows.
        visibleLines = ((height - bgHeight) / lineHeight) - 1;
        scrollLine = 0;
        lineOffset = 0;
        mode = 0;
        loadThemes();
        // If the arrow image is missing, scrollIcon stays null and paintThemeBar draws the bar
        // without it.
        try {
            scrollIcon = Image.createImage("/updown.png");
        } catch (IOException e) {
        }
        sendCommand = new Command("Send", Command.OK, 1);
        replyCommand = new Command("Reply", Command.OK, 1);
        forwardCommand = new Command("Forward", Command.OK, 1);
        // These command objects come from MainMIDlet, and commandAction matches commands by
        // identity, so they must be the same instances.
        deleteCommand = MainMIDlet.deleteCommand;
        previewCommand = new Command("Preview", Command.OK, 2);
        editEnvCommand = new Command("Edit environment", Command.OK, 2);
        editFontCommand = new Command("Edit font", Command.OK, 3);
        editTextCommand = new Command("Edit text", Command.OK, 4);
        helpCommand = MainMIDlet.helpCommand;
        exitCommand = MainMIDlet.exitCommand;
        backCommand = MainMIDlet.backCommand;
        // The GameCanvas buffer graphics; drawing on it shows nothing until run calls
        // flushGraphics.
        graphics = this.getGraphics();
    }
    /**
     * textLength is set from the raw subject here; loadText and replaceEmoticons recompute it for
     * the wrapped text.
     */
    public final void setDraft(Message2 draft){
        ComposeCanvas.draft = draft;
        textLength = draft.subject.length();   
    }
    
    /**
     * Stops the frame loop and drops images, text, sprites and theme arrays; the theme arrays are
     * filled only by the constructor, so a released instance can't select a theme again.
     */
    public final void release(){
        if(running){
            stop();
        }
        thread = null;
        background = null;
        scrollIcon = null;
        lines = null;
        sprites = null;
        layers = null;

        themes = null;
        themeNames = null;
        themeColors = null;
        themeTextColors = null;
        colorIndexes = null;
    }

    /**
     * Steps back up one line at a time with moveUp, calling updateSprites after each step so the
     * emoticon sprites move with the text, until scrollLine and lineOffset are both 0. Key code 0
     * never matches a digit key, so no digit check in moveUp skips a step.
     */
    public final void scrollToTop() {
        cursorChar = 0;
        while (scrollLine > 0) {
            moveUp(0);
            updateSprites();
        }
        while (lineOffset > 0) {
            moveUp(0);
            updateSprites();
        }
    }

    /**
     * action becomes the mode and submode picks the command set. In MIDP, adding a command already
     * on the screen or removing one that isn't does nothing, so each branch can list commands
     * freely. In submode 1 the three editing commands rotate: the one for the current mode is
     * removed and the other two are added, so mode 1 shows Preview and Edit environment.
     */
    public final void setMode(int action, int submode) {
        mode = action;
        ComposeCanvas.submode = submode;
        // The view starts at the top; scrollToTop could not undo lineOffset outside colour mode.
        scrollLine = 0;
        lineOffset = 0;
        if (submode == 0) {
            removeCommand(sendCommand);
            removeCommand(editEnvCommand);
            removeCommand(editFontCommand);
            removeCommand(previewCommand);
            removeCommand(editTextCommand);
            addCommand(replyCommand);
            addCommand(forwardCommand);
        } else if (submode == 1) {
            removeCommand(replyCommand);
            removeCommand(forwardCommand);
            addCommand(sendCommand);
            addCommand(editTextCommand);
        } else if (submode == 2) { 
            removeCommand(sendCommand);
            removeCommand(replyCommand);
            removeCommand(editEnvCommand);
            removeCommand(editFontCommand);
            removeCommand(previewCommand);
            removeCommand(editTextCommand);
            addCommand(forwardCommand);
        } else if (submode == 3) {
            removeCommand(forwardCommand);
            removeCommand(replyCommand);
            removeCommand(editEnvCommand);
            removeCommand(editFontCommand);
            removeCommand(previewCommand);
            removeCommand(editTextCommand);
            addCommand(sendCommand);
        }
        if (action == 0 && submode == 1) { // hide edit environment
            removeCommand(editEnvCommand);
            addCommand(previewCommand);
            addCommand(editFontCommand);
        } else if (action == 1 && submode == 1) { // hide edit font
            removeCommand(editFontCommand);
            addCommand(previewCommand);
            addCommand(editEnvCommand);
        } else if (action == 2 && submode == 1) {// hide preview
            removeCommand(previewCommand);
            addCommand(editEnvCommand);
            addCommand(editFontCommand);
        }
        // Delete, Help, Back and Exit appear in every submode, and this canvas receives all of its
        // commands.
        addCommand(deleteCommand);
        addCommand(helpCommand);
        addCommand(backCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /**
     * Get MessageScreen interaction mode: 0=open message; 1=write message
     *
     * @return 0=open message; 1=write message
     */
    public static int getSubmode() {
        return submode;
    }

    /**
     * Read available theme names from file
     */
    private void loadThemes() {
        // Each theme line is split at '|' into name, colour and hex text colour, and a field
        // counts only when a '|' follows it. "Sea|0000FF|FFFFFF|" gives name Sea, colour 0000FF
        // and text colour 0xFFFFFF, while "Sea|0000FF" gives name Sea with the defaults of a white
        // background and black text. Without a themes file the only theme is "None" on white.
        boolean hasThemes = readThemes();
        if (hasThemes) {
            int size = themes.size();
            themeNames = new String[size];
            themeColors = new String[size];
            themeTextColors = new int[size];
            String str;
            int index;
            for (int i = 0; i < size; i++) {
                str = themes.elementAt(i).toString();
                index = str.indexOf('|',0);
                if (index < 0) {
                    themeNames[i] = str;
                    themeColors[i] = "FFFFFF";
                    themeTextColors[i] = 0;
                } else {
                    themeNames[i] = str.substring(0, index);
                    int start = index + 1;
                    index = str.indexOf('|', start);
                    if (index < 0) {
                        themeColors[i] = "FFFFFF";
                        themeTextColors[i] = 0;
                    } else {
                        themeColors[i] = str.substring(start, index);
                        start = index + 1;
                        index = str.indexOf('|', start);
                        if (index < 0) {
                            themeTextColors[i] = 0;
                        } else {
                            // A text colour that isn't hex throws NumberFormatException, which is
                            // not caught here.
                            themeTextColors[i] = Integer.parseInt(str.substring(start, index),16);
                        }
                    }
                }
            }
        } else {
            themeNames = new String[]{"None"};
            themeColors = new String[]{"FFFFFF"};
            themeTextColors = new int[]{0};
        }
    }

    /**
     * Read available themes from file
     */
    private boolean readThemes() {
        // Reads the resource one byte at a time, each byte taken as one character. Only a carriage
        // return ends an entry and a line feed is dropped, so CR LF and CR endings both work, and
        // text after the last carriage return is not added. Returns false when the resource is
        // missing or a read fails.
        InputStream input = null;
        int oneChar;
        StringBuffer buffer = new StringBuffer();
        int y = 0;
        themes = new Vector();
        try {
            input = this.getClass().getResourceAsStream("/themes.txt");
            if (input == null) {
                return false;
            }
            while ((oneChar = input.read()) != -1) {
                if (oneChar == 13 || oneChar == 10) { // LF or CR
                    if (oneChar != 10) {
                        themes.addElement(buffer.toString());
                        buffer = new StringBuffer();
                    }
                } else {
                    buffer.append((char)oneChar);
                }
            }
            input.close();
            return true;
        } catch (IOException io) {
            return false;
        }
    }

    /**
     * Must follow loadText, since decodeDraft sizes the colour array from textLength. With no
     * stored suffix, theme 0 and no colours are encoded into the draft; otherwise the suffix is
     * decoded. Either way selectTheme then applies the theme and resets cursorRow to 0.
     */
    public final void restoreTheme() {
        if (draft.suffix == "") { // assign default theme
            themeIndex = 0;
            colorIndexes = null;
            encodeDraft();
            themeIndex = 0;
        } else {
            decodeDraft();
        }
        selectTheme(themeIndex, 0);
    }


    /**
     * Sets the text colour, then either a plain hex background or, when the colour field names a
     * .png, an image scaled to the full screen with text pushed below the top 100/245 of the
     * height. For example height 208 gives bgHeight 84, textTop 89 and, with lineHeight 18, (208 −
     * 84) / 18 − 1 = 5 rows. If the image can't be read, background keeps its previous value.
     */
    private static void selectTheme(int idx, int single) {
        themeIndex = idx;
        cursorRow = single;
        textColor = themeTextColors[themeIndex];
        if (themeColors[themeIndex].indexOf(".png") < 0) {
            bgHeight = 0;
            textTop = 5;
            // A colour field that is neither hex nor a .png name throws NumberFormatException
            // here.
            backgroundColor = Integer.parseInt(themeColors[themeIndex], 16);
            background = null;
        } else {
            bgHeight = (height * 100) / 245;
            textTop = 5 + bgHeight;
            String fileName = "/" + themeColors[themeIndex];
            try {              
                background = ImageScaler.scale(Image.createImage(fileName), width, height);
            } catch (IOException ie) {
            }
        }
        visibleLines = (((height) - bgHeight) / lineHeight) - 1;
    }
    
    /**
     * Rebuilds the layer manager and the sprite list before wrapping, because replaceEmoticons
     * inserts each new sprite into both. The wrap width is UiStyle.screenWidth less 15 pixels, and
     * the text is drawn from x = 5.
     */
    public final void loadText() {
        String text = draft.subject;
        textLength = text.length();
        lines = null;
        layers = null;
        layers = new LayerManager();
        spriteCount = 0;
        sprites = null;
        pendingSprites = null;
        pendingSprites = new Vector();
        lines = wrapText(text, UiStyle.boldFont, UiStyle.screenWidth - 15);
        lineCount = lines.length;
    }

    /**
     * Builds a string of whitespaces wider than the specified width
     *
     * @param wh Width to fill up
     * @param f Font used to measure the width
     * @return Whitespaces
     */
    private static String padToWidth(int wh, Font f) {
        String a = "";
        // Adds spaces until the string is wider than wh, so the result is the shortest run of
        // spaces that exceeds it; with 4-pixel spaces and wh 18 that is 5 spaces, 20 pixels wide.
        while (f.stringWidth(a) <= wh) {
            a = a + " ";
        }
        return a;
    }

    /**
     * Moves all sprites one step, advances their animation and sets their
     * visibility
     */
    private static void updateSprites() {
        StepSprite t;
        int posY = 0;
        // Moves each sprite by its dx and dy, then shows it only if its top lies on a row from 0
        // to visibleLines − 1. With lineHeight 18 and 10 rows, y = 170 is row 9 and shown, while y
        // = 180 is row 10 and hidden.
        for (int i = 0; i < spriteCount; i++) {
            try {
                t = sprites[i];
                if (t != null) {
                    t.move(t.dx, t.dy);
                    posY = t.getY();
                    t.setVisible(posY >= 0 && (posY / lineHeight) < visibleLines);
                    t.nextFrame();
                    t.stop();
                    sprites[i] = t;
                }
            } catch (ArrayIndexOutOfBoundsException ae) {
            }
        }
    }

    /**
     * Draws the whole screen
     */
    private void paint() {       
        // Draws in layers: the background first, then the text, the sprites on top of it, and last
        // the mode's bar at the bottom.
        if (background != null) {
            // A picture theme's background is already scaled to the full screen.
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(backgroundColor);
            // For a plain theme bgHeight is 0, so this clears the whole screen each frame.
            graphics.fillRect(0, bgHeight, width, height - bgHeight);
        }
       
        // A null array (before loadText or after release) or an invalid drawing argument ends this
        // frame's drawing early; the loop still flushes and waits.
        try {
            paintText();           
            if (layers.getSize() > 0) {
                layers.paint(graphics, 5, textTop);
            } else {
                running = false;
            }
            // Mode 2 draws only text and sprites, with no bar at the bottom.
            if (mode == 0) {
                paintThemeBar();               
            } else if (mode == 1) {
                paintPalette(1);
                paintCursor();
            }
        } catch (NullPointerException np) {
        } catch(IllegalArgumentException ie){
            
        }
    }

    /**
     * Draws the theme bar in mode 0
     */
    private static void paintThemeBar() {
        // The bar is one small bold line plus 2 pixels high. A plain theme shows its own colours
        // and a picture theme shows black on white, with the name centred and the arrow icon at
        // the right edge.
        int h = UiStyle.smallBoldFont.getHeight() + 2;
        int y = height - h;
        int inset = width - 10;
        int textCenter = (width >> 1);
        graphics.setFont(UiStyle.smallBoldFont);
        graphics.setColor(0xcccccc);
        graphics.fillRect(0, y, width, h);
        if (themeColors[themeIndex].indexOf(".png") < 0) {

            graphics.setColor(Integer.parseInt(themeColors[themeIndex], 16));
            graphics.fillRect(3, y + 1, inset, h - 2);
            graphics.setColor(themeTextColors[themeIndex]);
        } else {

            graphics.setColor(0xffffff);
            graphics.fillRect(3, y + 1, inset, h - 2);
            graphics.setColor(0x000000);
        }
        graphics.drawString(themeNames[themeIndex].toUpperCase(), textCenter, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
        if (scrollIcon != null) {
            graphics.drawImage(scrollIcon, width - 1, y + (h >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    /**
     * Draws the message text
     */
    private static void paintText() {
        String text = "";
        // Row spacing is the first sprite's speed when sprites exist, otherwise
        // UiStyle.lineHeight; paintCursor uses the same rule so the underline sits under the same
        // rows.
        int addSpace = UiStyle.lineHeight;
        if (sprites != null && sprites.length > 0) {
            addSpace = sprites[0].speed;
        }
        int maxLines = visibleLines;
        graphics.setFont(UiStyle.boldFont);
        graphics.setColor(textColor);
        int thisChar = 0;
        int colorCount = 0;
        int paletteSize = 0;
        // thisChar starts at the offset of the first shown line, the sum of the lengths of the
        // lines scrolled off, so it indexes colorIndexes the way assignColor does. For lines "Hi "
        // and "there" with scrollLine 1, drawing starts at offset 3.
        if (scrollLine > 0) {
            for (int r = 0; r < scrollLine; r++) {
                thisChar += lines[r].length();
            }
        }
        // Each row's baseline is textTop + spacing × (row + 1), so row 0 sits one spacing below
        // textTop.
        for (int row = 0; row < maxLines; row++) {
            if (row + scrollLine < lineCount) {
                text = lines[row + scrollLine];
                if (text != null) {
                    int lineLength = text.length();
                    colorCount = (colorIndexes == null) ? 0 : colorIndexes.length;
                    paletteSize = PALETTE.length;
                    int b = 0;
                    String t;
                    // Characters are drawn one at a time so each can take its own colour; each x
                    // is the font width of the line's text before that character.
                    for (int c = 0; c < lineLength; c++) {

                        // Only characters with an entry change the colour. An entry outside
                        // PALETTE, such as the uncoloured marker 9, restores textColor, and
                        // characters past the end of colorIndexes keep the last colour set.
                        if (colorIndexes != null && thisChar < colorCount) {
                            if (colorIndexes[thisChar] >= 0 && colorIndexes[thisChar] < paletteSize) {
                                graphics.setColor(PALETTE[colorIndexes[thisChar]]);
                            } else {
                                graphics.setColor(textColor);
                            }
                        }
                        t = text.substring(0, c);
                        b = UiStyle.boldFont.stringWidth(t);
                        graphics.drawString(text.substring(c, c + 1), 5 + b, textTop + (addSpace * (row + 1)), Graphics.LEFT | Graphics.BOTTOM);
                        thisChar++;
                    }
                }
            }
        }
    }

    /**
     * Draw a color palette
     *
     * @param mode 0=theme colors; 1=text colors with their number keys
     */
    private static void paintPalette(int mode) {
        // Nine boxes share the width. For width 176 each box is 19 pixels, box i starts at 19·i +
        // 1 and its label i + 1 is centred 9 pixels in; the outer rectangle spans all nine boxes.
        int boxWidth = (width / 9);
        int half = boxWidth >> 1;
        int h = UiStyle.smallFont.getHeight() + 2;
        int y = height - h - 1;
        int baseline = y + h - 1;
        graphics.setFont(UiStyle.smallBoldFont);
        if (mode == 0) {

            // Mode 0 parses each theme colour as hex; paint calls only mode 1.
            for (int t = themeColors.length, i = 0; i < t; i++) {
                graphics.setColor(Integer.parseInt(themeColors[i], 16));
                graphics.fillRect((i * boxWidth) + 1, y, boxWidth, h);
            }
        } else {
            for (int t = PALETTE.length, i = 0; i < t && t > 0; i++) {
                graphics.setColor(PALETTE[i]);
                graphics.fillRect((i * boxWidth) + 1, y, boxWidth, h);
                graphics.setColor(0xcccccc);
                graphics.drawString(Integer.toString(i + 1), (boxWidth * i) + half + 1, baseline, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        graphics.drawRect(1, y, boxWidth * 9, h);
    }

    /**
     * Draws the text cursor
     */
    private static void paintCursor() {
        // A space is added, so that on an empty line the underline takes the width of a space.
        String text = lines[lineOffset + scrollLine] + " ";
        // Same row spacing rule as paintText, so the underline lines up with the drawn rows.
        int space = UiStyle.lineHeight;
        if (sprites != null && sprites.length > 0) {
            space = sprites[0].speed;
        }
        graphics.setColor(textColor);
        int from = 0, to = 0;
        // Draws a two-pixel underline under the character at cursorChar on screen row lineOffset.
        from = 5 + UiStyle.boldFont.stringWidth(text.substring(0, cursorChar));
        to = from + UiStyle.boldFont.stringWidth(text.substring(cursorChar, cursorChar + 1));
        graphics.drawLine(from, textTop + (space * (lineOffset + 1)) + 2, to, textTop + (space * (lineOffset + 1)) + 2);
        graphics.drawLine(from, textTop + (space * (lineOffset + 1)) + 1, to, textTop + (space * (lineOffset + 1)) + 1);
    }

    private void throttleFrame() {
        try {
            // The gap is measured between successive calls, so it includes the previous call's
            // sleep and the frame's drawing. Under 200 ms the thread sleeps for the remainder, so
            // a 150 ms gap gives a 50 ms sleep; otherwise it only yields.
            long lnow = lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            long ltime = lastFrameTime - lnow;
            if (ltime >= 200) {
                Thread.yield();
            } else {
                // Sleeping inside the monitor holds the canvas lock, so the synchronized start and
                // stop wait until the sleep ends.
                synchronized (this) {
                    Thread.sleep(200 - ltime);
                }
            }
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Each call makes a new thread and stores it in thread; an older thread then sees a different
     * value and ends its loop.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
        running = true;
    }

    /**
     * Only clears the field; the loop ends after finishing its current frame and wait.
     */
    public final synchronized void stop() {
        thread = null;
        running = false;
    }

    /**
     * Sprites are stepped and the screen is drawn only while the canvas is shown, but the pacing
     * runs regardless, so a hidden canvas idles at the frame rate.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == thread) {
            if (isShown()) {
                updateSprites();
                paint();
                flushGraphics();
            }
            throttleFrame();
        }
    }

    /**
     * Commands are matched by identity against the static command objects; Back saves the draft
     * before returning.
     */
    public final void commandAction(Command command, Displayable d) {
        if (command == sendCommand) {
            onSendCommand();
        } else if (command == replyCommand) {
            onReplyCommand();
        } else if (command == forwardCommand) {
            onForwardCommand();
        } else if (command == previewCommand) {
            onPreviewCommand();
        } else if (command == editEnvCommand) {
            onEditEnvCommand();
        } else if (command == editFontCommand) {
            onEditFontCommand();
        } else if (command == editTextCommand) {
            onEditTextCommand();
        } else if (command == deleteCommand) {
            onDeleteCommand();
        } else if (command == helpCommand) {
            onHelpCommand();
        } else if (command == exitCommand) {
            onExitCommand();
        } else if (command == backCommand) {
            saveDraft();
            midlet.goBack();
        }
    }

    private void onSendCommand() {
        saveDraft();        
        // Pushing this canvas lets the next screen come back to it.
        MainMIDlet.navigationHistory.push(this);
        midlet.showAddRecipient();
    }

    private void onReplyCommand() {
        // Reply and Forward stop the loop without encoding or saving the draft.
        this.stop();
        midlet.composeTo(draft.sender);
    }

    private void onForwardCommand() {
        this.stop();
        // The suffix is passed along with the text, so the theme and colours carry into the new
        // message.
        midlet.composeWithText(draft.subject, draft.suffix);
    }

    private void onPreviewCommand() {
        // scrollToTop runs first because setMode zeroes scrollLine and lineOffset without moving
        // the sprites; scrolling back step by step returns the sprites to their top positions.
        this.scrollToTop();
        this.setMode(2, submode);
    }

    private void onEditEnvCommand() {
        this.scrollToTop();
        this.setMode(0, submode);
    }

    private void onEditFontCommand() {
        this.scrollToTop();
        this.setMode(1, submode);
    }

    private void onEditTextCommand() {
        // Saves before switching to the text editor, so theme and colour edits are kept.
        saveDraft();        
        MainMIDlet.navigationHistory.push(this);
        midlet.resumeComposer();
    }

    private void onDeleteCommand() {
       
        // Records which command the confirmation screen is for; the draft is not saved first.
        MainMIDlet.pendingCommand = MainMIDlet.deleteCommand;
        MainMIDlet.navigationHistory.push(this);
        midlet.confirmDelete();
    }

    private void onHelpCommand() {
        saveDraft();        
        MainMIDlet.navigationHistory.push(this);
        midlet.showHelp(2);
    }

    private void onExitCommand() {
        saveDraft();        
        midlet.startLoader();
    }

    /**
     * Stops the canvas thread, encodes theme and colors into the draft and,
     * for a message being written (submode 1), saves it to the drafts folder.
     * A message opened from another folder carries that folder's record id.
     */
    private void saveDraft() {
        this.stop();
        encodeDraft();
        if (submode == 1) {
            midlet.saveToFolder("drafts");
        }
    }

    public final void keyPressed(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Holding a key repeats the same handling, so a held digit in mode 1 colours one character
     * after another.
     */
    public final void keyRepeated(int keyCode) {
        handleKey(keyCode);
    }

    private void handleKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // In mode 1 a digit key colours the cursor character and advances. The same key may also
        // map to a game action, as 2, 4, 6 and 8 often do, so each move method ignores its own
        // digit. moveRight gets fromDigit 1 here, so key 6 still advances once, and the RIGHT
        // action it also produces is then ignored.
        if (mode == 1 && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            assignColor(keyCode);
            moveRight(keyCode, 1);
        }
        switch (gameAction) {
            case UP:
                moveUp(keyCode);
                break;
                
            case DOWN:
                moveDown(keyCode);
                break;
                
            case RIGHT:
                moveRight(keyCode, 0);
                break;
            case LEFT:
                moveLeft(keyCode);
                break;
        }
    }

    private void moveUp(int keyCode) {        
        // In mode 0, with the cursor at column 0, Up selects the previous theme and wraps from the
        // first to the last; with four themes, index 0 becomes 3.
        if (mode == 0) { 
            if (cursorChar == 0) {
                if (themeIndex > 0) {
                    themeIndex--;
                    selectTheme(themeIndex, 0);
                    return;
                } else {
                    themeIndex = themeNames.length - 1;
                    selectTheme(themeIndex, 0);
                }
            } else if (cursorRow > 0) {
                cursorRow--;
                selectTheme(themeIndex, cursorRow);
                return;
            }
        } else if (mode == 1) { // choose colour
            if (keyCode == KEY_NUM2) {
                return;
            } else if (scrollLine > 0) {
                for (int a = 0; a < spriteCount; a++) {
                    int y = 0;
                    StepSprite t = sprites[a];
                    t.setDirection(2);
                    y = t.getY();
                    if (y < 0 || (y / lineHeight) >= visibleLines) {
                        t.setVisible(false);
                    }
                    sprites[a] = t;
                }
                scrollLine--;
            } else if (lineOffset > 0) {
                lineOffset--;
            }
            if (lineOffset + scrollLine >= 0) {
                String text = lines[lineOffset + scrollLine];
                int lineLength = text.length();
                // Clamp the cursor to the last character of the new line, or 0 on an empty line.
                if (cursorChar >= lineLength) {
                    cursorChar = Math.max(lineLength - 1, 0);
                }
            }
        } else if (mode == 2) { // preview
            // Preview has no cursor, so Up only scrolls.
            if (scrollLine > 0) {
                for (int a = 0; a < spriteCount; a++) {
                    int y = 0;
                    StepSprite t = sprites[a];
                    t.setDirection(2);
                    y = t.getY();
                    if (y < 0 || (y / lineHeight) >= visibleLines) {
                        t.setVisible(false);
                    }
                    sprites[a] = t;
                }
                scrollLine--;
            }
        }
    }

    private void moveDown(int keyCode) {
        if (mode == 0) { 
            // In mode 0 Down selects the next theme, wrapping from the last to the first.
            if (cursorChar == 0) {
                if (themeIndex < themeNames.length - 1) {
                    themeIndex++;
                    selectTheme(themeIndex, 0);
                    return;
                } else {
                    themeIndex = 0;
                    selectTheme(themeIndex, 0);

                }
            }
        } else if (mode == 1) { // color assign
            if (keyCode == KEY_NUM8) {
                return;
            }
            if (lineOffset < lineCount - 1) {
                if (lineOffset + 1 > visibleLines - 2) {
                    if (scrollLine < lineCount - lineOffset - 1) {
                        for (int a = 0; a < spriteCount; a++) {
                            StepSprite t = sprites[a];
                            t.setDirection(1);
                            sprites[a] = t;
                        }
                        scrollLine++;
                    }
                } else {
                    lineOffset++;
                }
                String text = lines[lineOffset + scrollLine];
                int lineLength = text.length();
                if (cursorChar >= lineLength) {
                    cursorChar = Math.max(lineLength - 1, 0);
                }
            }
        } else if (mode == 2) { // preview
            // Preview scrolls until the last line is at the top.
            if (scrollLine < lineCount - 1) {
                for (int a = 0; a < spriteCount; a++) {
                    StepSprite t = sprites[a];
                    t.setDirection(1);
                    sprites[a] = t;
                }
                scrollLine++;
            }
        }
    }

    private static void moveLeft(int keyCode) {
        if (mode == 0) {
            // In mode 0 Left and Right only reset the column to 0, so Up and Down change the theme
            // again.
            cursorChar = 0;
        } else if (mode == 1) {// assign color
            if (keyCode == KEY_NUM4) {
                return;
            }
            // At column 0 the cursor goes to the last character of the previous line, but only
            // from screen row 1 or lower; if lines are scrolled off, the text scrolls rather than
            // the row moving up. On screen row 0 Left does nothing.
            if (cursorChar > 0) {
                cursorChar--;
            } else {
                if (lineOffset > 0) {
                    if (scrollLine > 0) {
                        for (int a = 0; a < spriteCount; a++) {
                            int y = 0;
                            StepSprite t = sprites[a];
                            t.setDirection(2);
                            y = t.getY();
                            if (y < 0 || (y / lineHeight) >= visibleLines) {
                                t.setVisible(false);
                            }
                            sprites[a] = t;
                        }
                        scrollLine--;
                    } else {
                        lineOffset--;
                    }
                    if (lineOffset + scrollLine < 0) {
                        return;
                    }
                    String text = lines[lineOffset + scrollLine];
                    int lineLength = text.length();
                    cursorChar = Math.max(lineLength - 1, 0);
                }
            }
        }
    }

    /**
     * fromDigit 1 marks a call from a digit key, so KEY_NUM6 still advances.
     */
    private static void moveRight(int keyCode, int fromDigit) {
        if (mode == 0) {
            cursorChar = 0;
        } else if (mode == 1) { 
            if (keyCode == KEY_NUM6 && fromDigit == 0) {
                return;
            }
            String text = lines[lineOffset + scrollLine];
            int lineLength = text.length();
            // The cursor stops on the last character. The next press goes to column 0 of the
            // following line by the same row-or-scroll rule as moveDown, and does nothing on the
            // last line.
            if (cursorChar < lineLength - 1) {
                cursorChar++;
            } else {
                if (lineOffset < lineCount - 1) {
                    if (lineOffset + 1 > visibleLines - 2) {
                        if (scrollLine < lineCount - lineOffset - 1) {
                            for (int a = 0; a < spriteCount; a++) {
                                StepSprite t = sprites[a];
                                t.setDirection(1);
                                sprites[a] = t;
                            }
                            scrollLine++;
                        } else {
                            return;
                        }
                    } else {
                        lineOffset++;
                    }
                    cursorChar = 0;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Assign a single color to a single character
     *
     * @param keyCode Number pressed
     */
    private static void assignColor(int keyCode) {
        
        // Keys '1' to '9' select PALETTE entries 0 to 8.
        int c = keyCode - KEY_NUM1;
        int a = 0;
        // The character's offset is the total length of the lines above the cursor's line plus
        // cursorChar, counted as in paintText. For lines of 5 and 7 characters, the cursor at
        // column 2 of the second line is offset 7.
        for (int row = 0, limit = (lineOffset + scrollLine); row < limit; row++) {
            a += lines[row].length();
        }
        int objectIndex = a + cursorChar;
        // On the first colouring the array is created with every character marked uncoloured
        // (PALETTE.length), so only the chosen character changes.
        if (colorIndexes == null) {            
            colorIndexes = new int[textLength];
            for (int row = 0, limit = PALETTE.length; row < textLength; row++) {              
                colorIndexes[row] = limit;
            }
        }
        // Key '3' at offset 7 stores 2 in colorIndexes[7], drawn in PALETTE[2].
        colorIndexes[objectIndex] = c;
    }

    /**
     * Stores theme- and coloring-information to the message (byte 0-127)
     */
    public static void encodeDraft() {
        // The suffix is " CWM", then a header character, then, if colours exist, one character per
        // text character. The header holds the theme index in its low four bits, with 0x40 always
        // set and 0x10 set when colours follow; each colour character is its index OR 0x40. Theme
        // 3 with colours gives header 0x53, colour index 2 gives 0x42 and the uncoloured marker 9
        // gives 0x49. decodeDraft reads back only the low four bits.
        StringBuffer buffer = new StringBuffer();
        buffer.append(" CWM");
        short s = (byte) themeIndex; 
        int l = 0;
        if (colorIndexes != null && colorIndexes.length > 0) {
            l = colorIndexes.length;
            s = (byte) (s | 0x10);
            s = (byte) (s | 0x40);
            buffer.append((char)s);
            for (int row = 0; row < l; row++) {
                buffer.append((char) (byte) (colorIndexes[row] | 0x40));
            }
        } else {
            s = (byte) (s | 0x40);
            buffer.append((char)s);
        }
        draft.suffix = buffer.toString();
    }

    /**
     * Restores theme- and coloring-information from the message.
     */
    private static void decodeDraft() {
        // Reverses encodeDraft. The prefix is stripped when present, and the first byte gives the
        // theme index from its low four bits and, through bit 0x10, whether colour bytes follow;
        // each later byte's low four bits give one character's colour. Header 0x53 gives theme 3
        // with colours, and byte 0x49 gives 9, uncoloured.
        String in = draft.suffix;
        String s = "";
        boolean hasColors = false;
         
        if (in.startsWith(" CWM")) {
            int len = " CWM".length();
            s = in.substring(len, in.length()); 
        }
        int l = 0;
        int addr = 0;
        int colorPos = 0;
        byte[] code = s.getBytes();
        int codeLength = code.length;
        colorIndexes = null;
        // colorIndexes is sized from textLength, so textLength must already hold the length of the
        // wrapped text, which loadText sets, before this runs. Stored colours past it, left from a
        // longer text, are dropped.
        if (codeLength > 0){
            l = codeLength;           
            for (int row = 0; row < l; row++) {
                if(row == 0){
                    byte b = (byte) (code[row] & 0x10);
                    themeIndex = (byte) (code[row] & 0x0f);
                    if(b == 0){
                        hasColors = false;
                    } else {
                         hasColors = true;
                         // addr counts the stored colour bytes, which is also the first position
                         // the loop below marks uncoloured.
                         addr = l - row - 1;
                         colorIndexes = new int[textLength];
                    }
                    
                } else if(hasColors && colorPos < textLength){
                    colorIndexes[colorPos] = (byte) (code[row] & 0x0f);
                    colorPos++;
                }
                
            }        
        }
              
        // Positions the stored codes did not reach are marked uncoloured; with 10 stored codes and
        // textLength 14, positions 10 to 13 get 9.
        if(colorIndexes != null && addr < textLength){
            for(int row = addr, limit = PALETTE.length; row < textLength; row++){
                colorIndexes[row] = limit;
            }
        } 
    }

    /**
     * Splits text into lines that fit maxWidth, breaking at spaces and newlines, and passes each
     * line through replaceEmoticons so its sprites get the right row. It then moves the collected
     * sprites from pendingSprites into sprites, so pendingSprites must exist when it is called.
     */
    private String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        if (text == null) {
            return null;
        }
        // lineStart is the index in text where the current line begins.
        int lineStart = 0, widthUntil = 0, currentWidth = 0;
        boolean nextLine = true;
        int p = -1, spaceAt = -1, lineAt = -1;
        
        String[] result;
        // Take "ab cd ef" where "ab cd e" is too wide. p steps to the spaces at 2 and 5, then to
        // the last index 7, and the width from 0 to 7 is too wide, so the line ends at the space
        // at 5 and is "ab cd ". The next pass starts at 6, finds p already at the last index and
        // takes "ef".
        while (nextLine) {
            // advance word by word until the line is too wide or a line break is found
            do {
                spaceAt = p;
                if (p == text.length() - 1) {
                    nextLine = false;
                    break;
                }
                p = text.indexOf(' ', spaceAt + 1);
                lineAt = text.indexOf('\n', spaceAt + 1);
                if (p == -1) {
                    if (lineAt > 0) {
                        spaceAt = lineAt;
                        p = lineAt;
                        break;
                    }
                    p = text.length() - 1;
                } else {
                    if (lineAt > 0 && lineAt < p) {
                        spaceAt = lineAt;
                        p = lineAt;
                        break;
                    }
                    lineAt = -1;
                }
                currentWidth = font.substringWidth(text,lineStart,p-lineStart);
                // A word wider than the line still ends at its space, so no empty line comes first.
            } while (currentWidth <= maxWidth || spaceAt < lineStart);
            // A line ends after the last space that fits, and that space is kept; at a newline the
            // newline itself is dropped. A line break at the very end leaves an empty last line.
            String substr = (nextLine && lineAt > 0) ? text.substring(lineStart, spaceAt) : text.substring(lineStart, spaceAt + 1);
            // The row index, lines.size() before this line is added, gives each of the line's
            // sprites its y.
            lines.addElement(replaceEmoticons(substr, lines.size()));
            lineStart = spaceAt + 1;
        }
        int l = 0;
        sprites = new StepSprite[pendingSprites.size()];
        for (int row = 0, limit = sprites.length; row < limit; row++) {
            try {
                sprites[row] = (StepSprite) pendingSprites.elementAt(row);
            } catch (ArrayIndexOutOfBoundsException ae) {
            }
        }
        pendingSprites.removeAllElements();
        pendingSprites = null;
        l = lines.size();
        result = new String[l];
        for (int row = 0; row < l; row++) {
            result[row] = (String) lines.elementAt(row);
        }
        return result;
    }

    /**
     * Replaces all emoticon-texts with their corresponding images
     *
     * @param text Text to process
     * @param lineNum Line number, used for the vertical position of the sprites
     */
    private String replaceEmoticons(String text, int lineNum) {
        // Goes through the emoticon table and stops at the first null entry. Each occurrence is
        // replaced by spaces just over 18 pixels wide, and a sprite of its image is placed at x =
        // width of the text before it and y = lineNum × lineHeight. textLength changes by as much
        // as the line's length, so colour offsets count the padding; a 2-character emoticon
        // replaced by 5 spaces adds 3.
        int emos = UiStyle.emoticonTexts.length;
        String spriteName = "";
        Image emoticonImage = null;
        String sub = "";
        String padding = padToWidth(18, UiStyle.boldFont);
        for (int emoInt = 0; emoInt < emos; emoInt++) {
            spriteName = null;
            emoticonImage = null;
            String emoTxt = UiStyle.emoticonTexts[emoInt];
            spriteName = UiStyle.emoticonImages[emoInt];
            if (emoTxt == null || spriteName == null) {
                break;
            }
            try {
                int pos = text.indexOf(emoTxt, 0);
                int length = text.length();
                int width = 0, emoStep = 0;
                // The search that finds nothing leaves pos at -1; substring then throws, the catch
                // below takes it, and the pos >= 0 test ends the loop.
                for (int i = 0; i < length && pos >= 0; i = pos + emoTxt.length()) {
                    pos = text.indexOf(emoTxt, i);
                    try {
                        sub = text.substring(0, pos);
                        width = UiStyle.boldFont.stringWidth(sub);
                        emoStep = lineNum * lineHeight;
                        // The image is loaded again for each occurrence; a failed load skips only
                        // that occurrence.
                        emoticonImage = Image.createImage(spriteName);
                        if (emoticonImage != null) {
                            StepSprite emo = new StepSprite(emoticonImage, emoticonImage.getHeight(), emoticonImage.getHeight());
                            emo.setPosition(width, emoStep);
                            // Sprites beyond the visible rows start hidden; updateSprites checks
                            // this again every frame.
                            if (emoStep < 0 || (emoStep / lineHeight) >= visibleLines) {
                                emo.setVisible(false);
                            }
                            pendingSprites.addElement(emo);
                            // Index 0 puts the newest sprite on top in the layer manager.
                            layers.insert(emo, 0);
                            spriteCount++;
                            textLength -= text.length();
                            text = sub + padding + text.substring(pos + emoTxt.length(), text.length());
                            textLength += text.length();                            
                        }
                    } catch (IOException io) {
                    } catch (IndexOutOfBoundsException ioo) {
                    }
                }
            } catch (NullPointerException np) {
            }
        }
        return text;
    }
}
