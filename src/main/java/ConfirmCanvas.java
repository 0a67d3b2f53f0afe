/*
 * Shows a message wrapped to the screen width as centered lines, which the user scrolls up and
 * down by whole pages with the game keys. setMessage must run before paint can draw anything,
 * because it fills lines and lineCount. keyPressed changes scrollY and repaints at once. The
 * layout fields are static, so every instance shares them, and the latest constructor or
 * setMessage call sets them for all instances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 *  Simple canvas that displays a scrollable confirmation message
 */
public final class ConfirmCanvas extends Canvas {

	private String message;
    private String[] lines;
    private Font font;
    private int backgroundColor;
    private int textColor;
    public int tone;

    private static int width;
    private static int height;
    private static int centerX;
    private static int topMargin;
    private static int lineCount;
    private static int scrollY;
    private static int scrollStep;


    /**
     * Constructor
     */
    public ConfirmCanvas(String title) {
        setTitle(title);

        width = getWidth();
        height = getHeight();

        centerX = (width >> 1);     // div 2
        topMargin = 5;
		scrollY = 0;
        // Page size in lines is two fewer than fit on the screen: a height of 160 pixels with
        // 16-pixel lines gives 8.
        scrollStep = (height/UiStyle.lineHeight)-2;

        // White background and dark red text.
        backgroundColor = 0xFFFFFF;
        textColor = 0x990000;

        font = UiStyle.smallBoldFont;


		message = "Confirm?";
		tone = 0;
    }

    /**
     *  Set conf dsplay msg
     */
	public final void setMessage(String msg) {

		if (msg != null) {
			// split into lines
			message = msg;
			lines = UiStyle.wrapText(message, font, width-10);
			lineCount = lines.length;
			scrollY = 0;
			topMargin = 5;
		}
	}

    /**
     * Paint the message lines
     */
    public final void paint(Graphics g) {

        // clear the background and set the text color
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        g.setColor(textColor);
        g.setFont(font);

        int yPos = 1;
        for (int i=0; i<lineCount; i++) {
        	g.drawString(lines[i], centerX, topMargin + (UiStyle.lineHeight * (yPos + scrollY)), Graphics.BOTTOM | Graphics.HCENTER);
        	yPos++;
        }

        // play tone if one is set
        if (tone > 0) {
			// This runs on every paint, so each scroll replays the tone; playTone gets 100 ms at
			// volume 100.
			try {
				 // play tone
				 Manager.playTone(tone, 100, 100);

			} catch (MediaException me) {
				// ignored
			}
        }
    }

    /**
     * Handle key presses
     */
    public final void keyPressed(int keyCode) {
        scrollByKey(keyCode);
    }

    private void scrollByKey(int keyCode) {

		int gameAction = getGameAction(keyCode);

		if (gameAction == Canvas.UP) {
			if (scrollY < 0) {
				scrollY += scrollStep;
			} else {
				return;
			}

		} else if (gameAction == Canvas.DOWN) {
			// With 20 lines and a step of 8, scrollY goes 0, -8, -16 and then stops, because -24
			// is not above -20.
			if (scrollY - scrollStep > -lineCount) {
				scrollY -= scrollStep;
			} else {
				return;
			}

		} else {
			return;
		}

		repaint();
        this.serviceRepaints();
    }
}
