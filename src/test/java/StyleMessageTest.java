/*
 * Writes a text with an emoticon and styles it with the theme keys and Edit font. It then previews
 * it, edits it, and reopens it from Drafts to check that the theme and colours return. Private
 * ComposeCanvas fields are read by name, so renaming them breaks these checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: themes on the theme bar, Edit font, Preview, Edit text, and the styling kept with the draft. */
public class StyleMessageTest {
    private static final String TEXT = "Hi :-) you are the best friend I have ever had";

    private static Object shown(String name) throws Exception {
        return EmulatedPhone.field(ComposeCanvas.class, name);
    }

    @Test(timeout = 30000)
    public void themeAndColoursComeBackWithTheDraft() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.open(0);
        phone.waitFor("Text message");
        phone.type(TEXT);
        phone.command("Ok");
        phone.waitForMessageScreen();
        assertEquals(1, shown("spriteCount"));
        // The emoticon becomes one sprite and is taken out of the first text line.
        assertFalse(((String[]) shown("lines"))[0].contains(":-)"));

        phone.key(EmulatedPhone.UP);
        assertEquals(0x000033, shown("backgroundColor"));
        phone.key(EmulatedPhone.DOWN, EmulatedPhone.DOWN);
        // From the start, UP gives background 0x000033, and two DOWNs after that give 0x66CCFF.
        assertEquals(0x66CCFF, shown("backgroundColor"));

        phone.command("Edit font");
        // '2', RIGHT and '4' leave colour indexes 1, 9 and 3 on the first three characters.
        phone.key('2', EmulatedPhone.RIGHT, '4');
        int[] colours = (int[]) shown("colorIndexes");
        assertEquals(1, colours[0]);
        assertEquals(9, colours[1]);
        assertEquals(3, colours[2]);

        phone.command("Preview");
        phone.key(EmulatedPhone.DOWN);
        assertEquals(1, shown("scrollLine"));

        phone.command("Edit text");
        phone.waitFor("Text message");
        assertEquals(TEXT, phone.text());
        phone.command("Back");
        phone.waitForMessageScreen();
        phone.command("Back");
        phone.waitFor("Messaging");
        // The draft record keeps the styling as the suffix CWMQAICI after the text.
        assertTrue(EmulatedPhone.records("drafts").get(0).contains("| CWMQAICI"));

        // Menu entry 2 is Drafts, and its first entry brings back the styled message.
        phone.open(2);
        phone.waitFor("Drafts");
        phone.open(0);
        phone.waitForMessageScreen();
        assertEquals(0x66CCFF, shown("backgroundColor"));
        assertEquals(3, ((int[]) shown("colorIndexes"))[2]);

        // Shortened in the editor, the text keeps the colours of the characters left; Edit font
        // then moves the cursor onto the empty line between two line breaks.
        phone.command("Edit text");
        phone.waitFor("Text message");
        phone.type("Hi\n\nthere");
        phone.command("Ok");
        phone.waitForMessageScreen();
        assertEquals(1, ((int[]) shown("colorIndexes"))[0]);
        phone.command("Edit font");
        phone.key(EmulatedPhone.DOWN);
        Thread.sleep(500);
        // The screen's thread must still be alive after DOWN onto the empty line.
        assertTrue(((Thread) EmulatedPhone.field(phone.screen(), "thread")).isAlive());

        // Left on that line, the message loads again from the editor's Ok at the top.
        phone.command("Edit text");
        phone.waitFor("Text message");
        phone.command("Ok");
        phone.waitForMessageScreen();
        assertEquals(0, shown("lineOffset"));
    }
}
