/*
 * Displays a message in its own colours, with mode choosing the layout. In mode 0 the text sits
 * above the screen centre with an animated progress bar below it. Other modes centre the text from
 * the top, add an Ok command and play a tone from paint. A thread started in the constructor
 * drives the bar in mode 0; in any other mode it repaints once and ends.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public final class MessageCanvas extends Canvas implements Runnable, CommandListener
{
	private static final Command okCommand = new Command("Ok", Command.OK, 1);
	private static MainMIDlet midlet;
	/**
	 * Being static, the cropped icon is shared by every instance and reloaded by each constructor.
	 */
	private static Image iconImage;
	private String text = "";
	private String[] lines;
	private Font font;
	private Thread animator;
	private boolean stopped = false;
	
	private int backgroundColor;
	private int textColor;
	private int anchor;
	private int scrollPos;
	private int lineHeight;
	private int mode;
	private int lineCount;
	private int marginX;
	private int textY;
	private int firstLine;
	private int tonePlayed;
	
	/**
	 * These static sizes are overwritten by each new instance from its own getWidth and getHeight.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private static int centerX;
	private static int centerY;
	private static int imageSize;
	private static int imageHeight;
	private static int textWidth;
	private static int barHeight;

	private int linesPerPage;
	
	public MessageCanvas(MainMIDlet mid, String strTitle)
	{
		MessageCanvas.midlet = mid;
		setTitle(strTitle);
		
		mode = 0;

		scrollPos = 0;
		firstLine = 0;
		
    	screenWidth = getWidth();
    	screenHeight = getHeight();
    	// Two lines are kept back. For example, height 208 with UiStyle.lineHeight 16 gives a page
    	// step of 11.
    	linesPerPage = (screenHeight / UiStyle.lineHeight) - 2;

    	imageSize = 18;
    	imageHeight = 0;

		centerX = screenWidth >> 1;
    	centerY = screenHeight >> 1;
    	marginX = 20;
    	textY = 5;
    	textWidth = screenWidth - 2 * marginX;
    	barHeight = 10;

    	backgroundColor = 0x990000;
    	textColor = 0xffffff;

    	font = UiStyle.smallBoldFont;
		lineHeight = font.getHeight();
		anchor = Graphics.HCENTER;

		try {
			iconImage = Image.createImage("/e0.png");
			imageHeight = iconImage.getHeight();
			// Only the leftmost 18-pixel-wide strip is kept, at full height. If the file can't be
			// read, the icon stays null and paint leaves it out.
			iconImage = Image.createImage(iconImage, 0, 0, imageSize, imageHeight, Sprite.TRANS_NONE);
		} catch (IOException e) {
			iconImage = null;
		}

		
		// The thread starts while mode is still 0, so it animates until setMode chooses another
		// mode. After that, its next pass repaints and stops.
		animator = new Thread(this);
		animator.start();
		
	}

   	public final void setText(String str)
   	{
   		if (str == null) {
   			return;
   		}
   		text = str;
   		lines = UiStyle.wrapText(text, font, screenWidth - marginX * 2);
		lineCount = lines.length;
		firstLine = 0;
		// Clearing tonePlayed lets mode 3 play its sequence again for the new text.
		tonePlayed = 0;
   	}
	
   	public final void setStyle(Font font, int textColor, int backgroundColor)
   	{
   		this.font = font;
		lineHeight = font.getHeight();
		//fontColor
		this.textColor = textColor;
		//bgColor
		this.backgroundColor = backgroundColor;
   	}

   	public final void setMode(int mode)
   	{
   		this.mode = mode;
   		if (this.mode != 0) {
   			addCommand(okCommand);
   			setCommandListener(this);
   		}
   		else {
   			removeCommand(okCommand);
   		}
   	}
   	
   	public final void paint(Graphics g)
   	{
   		int lineNo;
   		
   		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		if (mode == 0) {
			marginX = 20;
			anchor = Graphics.LEFT;
			// The bottom-anchored lines end at centerY: with firstLine 0 the last line sits at
			// textY + lineHeight * lineCount, which equals centerY. That leaves a 10-pixel gap
			// above the bar.
			textY = (centerY - (lineCount * lineHeight));

			g.setColor(textColor);
			g.fillRect(marginX, centerY + 10, textWidth, barHeight);
			g.setColor(0x000000);
			g.drawRect(marginX, centerY + 10, textWidth, barHeight);
			g.fillRect(marginX, centerY + 10, scrollPos * 5, barHeight);
		}
		else {
			marginX = centerX;
			anchor = Graphics.HCENTER;
			textY = 5;
		}
		
   		g.setFont(font);
   		g.setColor(textColor);
   		
		lineNo = 1;
		
        for (int idx = 0; idx < lineCount; idx++) {
        	g.drawString(lines[idx], marginX, textY + lineHeight * (lineNo + firstLine), anchor | Graphics.BOTTOM);
        	lineNo++;
        }

        if (mode != 0) {
			if (mode != 2 && iconImage != null) {
	            g.drawImage(iconImage, centerX, (textY + (lineNo + firstLine) * lineHeight), Graphics.TOP | Graphics.HCENTER);
			}
        }

        // Mode 3 plays its sequence until one start succeeds. Modes 2 and the other non-zero modes
        // call Manager.playTone with a note, a duration in milliseconds and a volume on every
        // paint.
        if (mode == 3) {
        	if (tonePlayed == 0) {
        		playTone();
        	}
        }
        else if (mode == 2) {
			try {
				Manager.playTone(120, 200, 100);
            } catch (MediaException e) {
            }
        }
        else if (mode != 0) {
			try {
				Manager.playTone(100, 100, 100);
            } catch (MediaException e) {
            }
        }
   	}
    
    public final void commandAction(Command c, Displayable d)
    {
        if (c == okCommand) {
        	// Setting stopped ends run's loop, if it is still going, before goBack leaves the
        	// screen.
        	stopped = true;
            midlet.goBack();
        }
    }

    public final void run()
    {
    	while (stopped == false) {
    		if (mode == 0) {
        		try {
        			Thread.sleep(100);
        		} catch (Exception e) { }
        	}
        	
    		// The bar wraps before it passes its frame. With textWidth 136, scrollPos climbs to 27
    		// and fills 135 pixels; 27 * 5 is then not below 131, so it restarts at 0.
    		if (mode == 0 && (scrollPos * 5) < (textWidth - 5)) {
    			scrollPos++;
    		}
    		else if (mode == 0) {
    			scrollPos = 0;
    		}
    		else {
    			stopped = true;
    		}
    		
        	repaint();
        	serviceRepaints();
        }
    }
    
    /**
     * Plays a short tone sequence on the tone device and marks it as played.
     */
     private void playTone()
     {
    	 // version 1, tempo 30, then note/duration pairs
    	 byte[] ringTone = {
    			ToneControl.VERSION,
    			1,
    			ToneControl.TEMPO,
    			30,
    			88, 8, 88, 8, 88, 8, 88, 8, ToneControl.SILENCE, 8, 88, 8, 88, 8, 88, 8, 88, 8};

		Player p;
		ToneControl ctrl;
		
		try {
			p = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
			p.realize();
			ctrl = (ToneControl) p.getControl("ToneControl");
			ctrl.setSequence(ringTone);
			p.start();

			// This is set only after start succeeds, so a failed attempt is tried again on the
			// next paint.
			tonePlayed = 1;
		} catch (IOException e) {
		} catch (MediaException e) { }
     }

    public final void keyPressed(int keyCode)
    {
        handleKey(keyCode);
    }

    private void handleKey(int keyCode)
    {
    	boolean repaint = true;
        int gameAction = getGameAction(keyCode);

        switch (gameAction) {

        case Canvas.UP:
            if (firstLine < 0) {
                firstLine += linesPerPage;
            }
            else {
            	repaint = false;
            }
            break;

        case Canvas.DOWN:
            // This keeps firstLine above -lineCount and no higher than 0. A key that can't move
            // the text repaints nothing.
            if (firstLine - linesPerPage > -lineCount) {
                firstLine -= linesPerPage;
            }
            else {
            	repaint = false;
            }
            break;

        case Canvas.LEFT:
        case Canvas.RIGHT:
        default:
        	repaint = false;
        }

        if (repaint == true) {
    		repaint();
    		serviceRepaints();
    	}
    }
}
