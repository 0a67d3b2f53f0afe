/*
 * Shows the About or Help text as a full-screen page, with a black title bar on top and a bottom
 * bar labelled Back and Exit. setSection chooses the text, and loadContent wraps it into the
 * shared lines array. paint draws those lines shifted by scrollOffset, and handleKey moves
 * scrollOffset a page at a time. All state is static, so every instance shares one page.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class InfoCanvas extends Canvas
{
	private static int section;
	private static int barHeight;
	private static String[] lines;
	private static String title;
	private static MainMIDlet midlet;
	/**
	 * This is evaluated once, when the class is first initialized. UiStyle.screenWidth must
	 * already be set by then, as SplashCanvas's constructor does, or the text centres on x 0.
	 */
	private static int textX = UiStyle.screenWidth >> 1;
	private static int scrollOffset;
	private static int linesPerPage;
	private static int maxScroll;

	public InfoCanvas(Display display, MainMIDlet mid) {
		setTitle("Info");
		InfoCanvas.midlet = mid;
		setFullScreenMode(true);
		barHeight = UiStyle.lineHeight + 2;
		// This uses UiStyle.linesPerScreen, which SplashCanvas.layout computes, so that must run
		// before this constructor.
		InfoCanvas.linesPerPage = UiStyle.linesPerScreen - 3;
	}

	/**
	 * Drops the text, title and MainMIDlet reference. The constructor and setSection must run
	 * again before the canvas is painted or receives keys.
	 */
	public static void release()
	{
		InfoCanvas.lines = null;
		InfoCanvas.title = null;
		midlet = null;
	}
	
	public final void setSection(int val)
	{
		InfoCanvas.scrollOffset = 0;
		InfoCanvas.section = val;
		loadContent();
	}
	
	public final void paint(Graphics g)
	{
		String strPaint;
		int idx;
		int x = textX;
		int y = barHeight + 3;
		int currIdx = 1;
		
		//fill white background
		g.setColor(0xffffff);
		g.fillRect(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
		g.setColor(0x000000);

		for (idx = 0; idx < InfoCanvas.lines.length; idx++) {
			strPaint = InfoCanvas.lines[idx];
			// An empty line keeps the font and colour of the line before it and draws nothing, so
			// it acts as a paragraph gap.
			if (strPaint.length() > 0) {
				if (strPaint.startsWith("<B>")) {
					g.setFont(UiStyle.smallBoldFont);
					g.setColor(0x990000);
					strPaint = strPaint.substring(3);
				}
				else {
					g.setFont(UiStyle.smallFont);
					g.setColor(0x000000);
				}
			}
			
			// scrollOffset is zero or negative, so the lines move up in whole lines. With
			// lineHeight 16 and scrollOffset -7, the first line is drawn at y + 16 * -6, above the
			// screen.
			int currY = y + UiStyle.lineHeight * (currIdx + InfoCanvas.scrollOffset);
			g.drawString(strPaint, x, currY, Graphics.BOTTOM | Graphics.HCENTER);
			currIdx++;
		}
		
		g.setFont(UiStyle.smallBoldFont);
		g.setColor(0x000000);
		// The bars are filled after the text so that they cover lines scrolled under the top bar
		// or past the bottom.
		g.fillRect(0, 0, UiStyle.screenWidth, barHeight);
		g.fillRect(0, UiStyle.screenHeight - barHeight, UiStyle.screenWidth, barHeight );

		g.setColor(0xffffff);
		g.drawString(InfoCanvas.title, x, barHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);		
		g.drawString("Back", 3, UiStyle.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("Exit", UiStyle.screenWidth - 3, UiStyle.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);

		g.setColor(0x000000);
		g.drawRect(0, 0, UiStyle.screenWidth - 1, UiStyle.screenHeight - 1);
	}

	public final void keyPressed(int keyCode)
	{
		handleKey(keyCode);
	}
	
	private void handleKey(int keyCode)
	{
		int gameAction = getGameAction(keyCode);
		
		// Key codes -6 and -7 lead to goBack and startLoader, matching the Back and Exit labels
		// painted at the bottom left and right. The game action is still checked afterwards.
		if (keyCode == -6) {
			InfoCanvas.midlet.goBack();
		}
		else if (keyCode == -7) {
			InfoCanvas.midlet.startLoader();
		}
		
		switch (gameAction) {
		case Canvas.UP:
			if (scrollOffset < 0) {
				scrollOffset += InfoCanvas.linesPerPage;
			}
			break;

		case Canvas.DOWN:
			// This keeps scrollOffset above -maxScroll. With maxScroll 20 and linesPerPage 7, it
			// goes 0, -7, -14 and then stops, because -21 is not above -20.
			if ((InfoCanvas.scrollOffset - linesPerPage) > -maxScroll) {
				InfoCanvas.scrollOffset -= InfoCanvas.linesPerPage;
			}
			break;
	    case Canvas.LEFT:
	    case Canvas.RIGHT:		
	    default:
		}

		repaint();
		serviceRepaints();
	}
	
	private static void loadContent()
    {
		String[] paragraphs = null;
		lines = null;
		
		if (InfoCanvas.section == 1) {
			InfoCanvas.title = "i-SMS Warna 2.0.0";
			int idx = 0;
			paragraphs = new String[6];
			paragraphs[idx++] = "<B>About";
			paragraphs[idx++] = "i-SMS Warna makes it possible for you to express yourself better through the use of cool emoticons and colorful display environment in your text message.";
			paragraphs[idx++] = "";
			paragraphs[idx++] = "<B>Disclaimer";
			paragraphs[idx++] = "We accept no liability for the content of this application, or for the consequences of any actions taken on the basis of the information provided.";
			paragraphs[idx++] = "";
		}
		else if (InfoCanvas.section == 2) {
			InfoCanvas.title = "HELP";
			int idx = 0;
			paragraphs = new String[8];
			paragraphs[idx++] = "<B>Create new message";
			paragraphs[idx++] = "Simply select 'New Message' from the main menu and key in your text message. To add emoticons, click the left softkey ('Options' menu) and select 'Add emoticon'. Click on an emoticon to insert it into the text message. Click 'Save' from the 'Options' menu to save the text message. The message will then be displayed in a colored environment. In 'Edit environment', you can change the message background color by scrolling up and down. To change individual text font color, select 'Edit font' from 'Options' menu. In 'Edit font' click on keys 1-9 to change the color of the highlighted character. Use the color pallette at the bottom of the screen for color identification. You can preview your customized text message by selecting 'Preview' from 'Options' menu. Messages you created are automatically stored in Drafts folder.";
			paragraphs[idx++] = "";
			paragraphs[idx++] = "<B>Send message";
			paragraphs[idx++] = "After composing your expressive text message, you can send it by selecting 'Send' from the 'Options' menu. Enter your recipient's phone number and click 'Send' to send the message. ";
			paragraphs[idx++] = "";
			paragraphs[idx++] = "<B>Receive message";
			paragraphs[idx++] = "In order for your recipient to view your text message in the format that you composed it, he/she must have this application installed on his/her phone. New messages that arrive are stored in Inbox folder.";
		}
		
        int i, len;
        String[] oldLines = null;
        len = 0;
        if (paragraphs != null) {
        	len = paragraphs.length;
        }
        
        String[] wrapped;
        maxScroll = 0;
        lines = null;
        for (i = 0; i < len; i++) {
        	// Every paragraph is measured with smallBoldFont, leaving 5 pixels on each side. A
        	// blank paragraph wraps to one empty string, and a <B> paragraph keeps the prefix on
        	// each of its lines. By the end of the loop, maxScroll counts all wrapped lines.
        	wrapped = UiStyle.wrapText(paragraphs[i], UiStyle.smallBoldFont, UiStyle.screenWidth - 10);
        	maxScroll += wrapped.length;
        	int k;
        	int len2 = 0;
        	if (lines != null) {
            	len2 = lines.length;
            	oldLines = new String[len2];
            	for (k = 0; k < len2; k++) {
            		oldLines[k] = lines[k];
            	}
        	}

        	lines = null;
        	// lines is rebuilt once per paragraph: the old entries are copied over, then the new
        	// wrapped lines fill indices len2 up to maxScroll. For example, paragraphs of 1 and
        	// then 4 lines give arrays of length 1 and then 5.
        	lines = new String[maxScroll];

			for (k = 0; k < len2; k++) {
        		lines[k] = oldLines[k];
        	}

        	int j = 0;
        	for (k = len2; k < maxScroll; k++) {
        		lines[k] = wrapped[j];
        		j++;
        	}
        	
        	//the strings are composed into an array
        }
    }
}
