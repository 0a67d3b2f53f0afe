/*
 * Checks two layout rules against one subscribed emulator, started once for the class. Emoticon
 * texts in a written message are lifted out of the wrapped lines into sprites placed after the
 * text before them. UiStyle.wrapText splits text after spaces to fit a width and repeats a leading
 * bold tag on every line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the message screen and the text screens rest on: emoticons in wrapped lines, wrapping. */
public class ComposeRulesTest {
    private static EmulatedPhone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = EmulatedPhone.startSubscribed();
    }

    @Test
    public void emoticonTextsBecomeSpritesOnTheirOwnLine() throws Exception {
        phone.writeMessage("Longest first :-)) then a wink on the next line ;-)");
        // The message canvas keeps its layout in static fields, so they are read from the class
        // and not from the screen object.
        String[] lines = (String[]) EmulatedPhone.field(ComposeCanvas.class, "lines");
        int lineHeight = (Integer) EmulatedPhone.field(ComposeCanvas.class, "lineHeight");
        Sprite[] sprites = (Sprite[]) EmulatedPhone.field(ComposeCanvas.class, "sprites");
        assertEquals(2, sprites.length);
        for (String line : lines) {
            // No closing parenthesis may remain in any line: both emoticons, the longer ":-))"
            // included, must have become sprites.
            assertFalse(line, line.contains(")"));
        }
        assertEquals(0, sprites[0].getY());
        assertEquals(UiStyle.boldFont.stringWidth("Longest first "), sprites[0].getX());
        assertTrue(sprites[1].getY() >= lineHeight);
    }

    @Test
    public void wrapTextBreaksAfterSpacesWithinTheWidthAndRepeatsTheBoldTag() {
        String text = "one two three four five six seven eight nine ten";
        int width = UiStyle.smallFont.stringWidth("one two three ");
        // A width of exactly "one two three " in the small font forces a break after every third
        // word.
        String[] lines = UiStyle.wrapText("<B>" + text, UiStyle.smallFont, width);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line.startsWith("<B>"));
            assertTrue(line, UiStyle.smallFont.stringWidth(line.substring(3).trim()) <= width);
            joined.append(line.substring(3));
        }
        // Joining the lines without their tags must give back the whole text, so no character or
        // space is lost or added at a break.
        assertEquals(text, joined.toString());
        assertEquals("<B>one two three ", lines[0]);
        // Empty input still yields one empty line.
        assertArrayEquals(new String[] {""}, UiStyle.wrapText("", UiStyle.smallFont, width));
    }
}
