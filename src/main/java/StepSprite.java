/*
 * A sprite that moves in fixed steps along each axis. setDirection 1 and 2 set dy to minus or plus
 * speed, and 3 and 4 set dx to minus or plus the frame width. Other values change nothing, and
 * stop zeroes both.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StepSprite extends Sprite
{
    private int step;
    public int speed;
    public int dx;
    public int dy;

    public StepSprite(Image img, int w, int h) throws IOException
    {
        super(img, w, h);
        step = w;
        speed = (UiStyle.lineHeight < h) ? h : UiStyle.lineHeight;
        dx = 0;
        dy = 0;
    }
    
    public final void setDirection(int dir)
    {
        switch (dir) {
        case 1:
            dy = -speed;
            break;
        case 2:
            dy = speed;
            break;
        case 3:
            dx = -step;
            break;
        case 4:
            dx = step;
            break;
 		}
    }

    public final void stop()
    {
    	dx = 0;
    	dy = 0;
    }
}
