/*
 * Keeps a stack of screens for back navigation on top of Vector, with the last element as the top.
 * push skips a screen whose title equals the top's title, and pop and peek return null when the
 * stack is empty.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class BackStack extends Vector
{
    public BackStack() { }

    public final void push(Displayable item)
    {
		Displayable top;
		if (size() > 0) {
			top = (Displayable)lastElement();
			if (top == null) {
				return;
			}
			if (item.getTitle().equals(top.getTitle())) {
				return;
			}
		}
		this.addElement(item);
    }

    public final Displayable pop()
    {
        if (isEmpty()) {
            return null;
        }

        Displayable item = (Displayable)lastElement();
        removeElementAt(size() - 1);
        return item;
    }

    public final Displayable peek()
    {
        if (isEmpty()) {
            return null;
        }

        return (Displayable)lastElement();
    }
}
