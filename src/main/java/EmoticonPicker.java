import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Emoticon selector Form: pops up window with the 5 emoticons to select.
 */
public final class EmoticonPicker extends Form implements ItemCommandListener {

	/**
	 * The editor to insert the alt-text of a selected emoticon into.
	 */
	private static EditorBox editor;

	/**
	 * We need this in order to pop back to the calling EditorBox, while leaving
	 * EmoticonPicker alive.
	 */
	private static Display display;

	/**
	 * The position in the buffer where to insert.
	 */
	public int insertPosition;

	/**
	 * The "Select" command.
	 */
	private static final Command selectCommand = new Command("Select",
			Command.OK, 1);

	/**
	 * Static emoticon form.
	 *
	 * @param caller
	 *            the Display used to return to the editor.
	 * @param editor
	 *            the editor to insert the selected emoticon into.
	 */

	public EmoticonPicker(final Display caller, final EditorBox editor) {
		super("Select emoticon:");
		// editor and display are static, so the most recently constructed picker decides where
		// every instance inserts and returns.
		EmoticonPicker.editor = editor;
		display = caller;
		final String[] strs = { ":-)", ":-))", ";-)", ":-(", ":-X" };

		final int len = strs.length;
		for (int i = 0; i < len; ++i) {
			try {
				// Image /e<i>.png is paired with strs[i] by index and cropped to 18x18 from its
				// top-left corner.
				final Image full = Image
						.createImage(Image.createImage("/e" + i + ".png"), 0, 0,
								18, 18,
								javax.microedition.lcdui.game.Sprite.TRANS_NONE);
				final ImageItem item = new ImageItem(null, full,
						ImageItem.LAYOUT_DEFAULT, strs[i],
						ImageItem.BUTTON);
				item.setDefaultCommand(selectCommand);
				item.setItemCommandListener(this);
				append(item);

			} catch (final IOException ioex) {
				// Let it fly.
			}
		}

	}

	/**
	 * Set editor and display to null in order to purge all references.
	 */
	public static void reset() {
		editor = null;
		display = null;
	}

	/**
	 * Select emoticon, insert and return.
	 */
	public final void commandAction(final Command c, final Item i) {
		try {
			if (c == selectCommand) {
				final ImageItem item = (ImageItem) i;
				// The alt text, not the image, is what gets inserted. insertPosition must be set
				// before the picker is shown.
				editor.insert(item.getAltText(), this.insertPosition);

				display.setCurrent(editor);
			}
		} catch (final Exception ex) {
			// On failure the picker stays on screen and nothing is inserted.
			ex.printStackTrace();
		}
	}
}
