/*
 * Stand-in for MicroEmulator 2.0.4's ImageItem (not the project's code). The emulator's own class
 * never takes the focus, so the command of an image item, which a phone fires when the item is
 * selected, could not be reached. This one takes the focus when it has a command, marks it with
 * a frame, and is otherwise a plain image under its label.
 */
package javax.microedition.lcdui;

public class ImageItem extends Item {

    private final Image img;
    private final String altText;

    public ImageItem(String label, Image img, int layout, String altText) {
        this(label, img, layout, altText, PLAIN);
    }

    /**
     * appearanceMode is ignored in this stub and never checked, unlike MIDP's ImageItem, which
     * keeps it for getAppearanceMode and throws IllegalArgumentException for an invalid value.
     */
    public ImageItem(String label, Image img, int layout, String altText, int appearanceMode) {
        super(label);
        setLayout(layout);
        this.img = img;
        this.altText = altText;
    }

    public String getAltText() {
        return altText;
    }

    boolean isFocusable() {
        return defaultCommand != null || !commands.isEmpty();
    }

    int getHeight() {
        return super.getHeight() + (img == null ? 0 : img.getHeight() + 2);
    }

    int paint(Graphics g) {
        paintContent(g);
        if (img != null) {
            int top = super.getHeight();
            g.drawImage(img, 1, top + 1, Graphics.TOP | Graphics.LEFT);
            if (hasFocus()) {
                g.drawRect(0, top, img.getWidth() + 1, img.getHeight() + 1);
            }
        }
        return getHeight();
    }

    /** Scrolls within the item while it is taller than the space left, as the emulator's items do. */
    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        if (gameKeyCode == Canvas.UP) {
            return top > 0 ? -top : Integer.MAX_VALUE;
        }
        if (gameKeyCode == Canvas.DOWN) {
            return getHeight() > bottom ? getHeight() - bottom : Integer.MAX_VALUE;
        }
        return 0;
    }
}
