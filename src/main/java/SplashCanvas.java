/*
 * Runs the start-up splash and the exit screen, driven by the shared state field: 0 shows the
 * logo, 1 shows Exiting... and 2 hands over to the midlet. run waits up to two seconds in state 0
 * and then spins until ready is set. advance then either moves to state 2, whose paint calls
 * checkSubscription, or in state 1 destroys the midlet. The constructor also sets the UiStyle
 * screen size and linesPerScreen that other screens read.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
	private static Image logo;
	private static MainMIDlet midlet;
	private static int xC;
	private static int yC;
	private static int ready;
	public static int state = 0;
	
	public SplashCanvas(Display display, MainMIDlet mid)
	{
		setTitle("i-SMS Warna");
		SplashCanvas.midlet = mid;
		
		setFullScreenMode(true);
		UiStyle.screenWidth = getWidth();
		UiStyle.screenHeight = getHeight();
		layout();

		if (SplashCanvas.state == 0) {
			SplashCanvas.logo = null;
			try {
				SplashCanvas.logo = Image.createImage("/CompanyLogo.png");
				if (UiStyle.screenWidth < logo.getWidth()) {
					// The screen width is passed for both target dimensions.
					SplashCanvas.logo = ImageScaler.scale(SplashCanvas.logo, UiStyle.screenWidth, UiStyle.screenWidth);
				}
			} catch (IOException e) {
				// the logo is optional; paint() skips it when missing
			}
		}
	}
	    
	private static void layout()
	{
		//calculate number of lines available for text
		UiStyle.linesPerScreen = UiStyle.screenHeight / UiStyle.lineHeight;
		
		//center of the screen
		SplashCanvas.xC = UiStyle.screenWidth >> 1;
		SplashCanvas.yC = UiStyle.screenHeight >> 1;
	}
	
	public final void paint(Graphics g)
	{		
		if (SplashCanvas.state == 0) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);

			if (SplashCanvas.logo != null) {
				g.drawImage(SplashCanvas.logo, xC, yC, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else if (SplashCanvas.state == 1) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
        	
			g.setFont(UiStyle.smallBoldFont);
			g.setColor(0x000000);
        	g.drawString("Exiting...", xC, yC, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else {
			midlet.checkSubscription();
		}
	}
	
	public final void sizeChanged(int width, int height)
	{		
		UiStyle.screenWidth = width;
		UiStyle.screenHeight = height;
		
		layout();
	}
		
	public final void run()
	{
		synchronized (this) {
			if (SplashCanvas.state == 0) {
				try {
					// wait releases the monitor, so the synchronized keyPressed can run during
					// this pause, but not during the spin below.
					this.wait(2000);
				} catch (InterruptedException e) { }
			}
			else if (SplashCanvas.state == 1) {
				// On exit no outside signal is needed; ready is set here, so advance follows at
				// once.
				SplashCanvas.ready = 1;
			}
		
			// ready comes from setReady. Until it is set, this loop holds the monitor and keeps
			// yielding.
			while (SplashCanvas.ready == 0) {
				try
				{
					Thread.yield();
				} catch (Exception e) { }
			}

			advance();
		}
	}

	public final synchronized void keyPressed(int keyCode)
	{
	    handleKey(keyCode);
	}
	
	private void handleKey(int keyCode)
	{
		getGameAction(keyCode);
	}

	public static void setReady(int val)
	{
		SplashCanvas.ready = val;
	}

	private void advance()
	{
		if (SplashCanvas.state == 0) {
			SplashCanvas.logo = null;
			SplashCanvas.state = 2;
			repaint();
			serviceRepaints();
		}
		else if (SplashCanvas.state == 1) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}
}
