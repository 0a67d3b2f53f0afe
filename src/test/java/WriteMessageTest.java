/*
 * Types into the editor, clears it, and inserts an emoticon at the caret. It checks that Ok stores
 * exactly one draft and shows the message screen with its four commands, then saves a text that
 * ends in a line break.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 2: the editor, the emoticon picker, Clear text, and Ok into Drafts and the message screen. */
public class WriteMessageTest {

    @Test
    public void emoticonGoesInAtTheCaretAndOkStoresTheDraft() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.open(0);
        phone.waitFor("Text message");
        phone.type("gone");
        phone.command("Clear text");
        assertEquals("", phone.text());

        phone.type("Hi there");
        phone.command("Add emoticon");
        Form picker = (Form) phone.waitFor("Select emoticon:");
        assertEquals(5, picker.size());
        // DOWN then FIRE picks ":-))" from the five entries, and it is placed at the caret after
        // "Hi there".
        phone.key(EmulatedPhone.DOWN, EmulatedPhone.FIRE);
        phone.waitFor("Text message");
        assertEquals("Hi there:-))", phone.text());

        phone.command("Ok");
        phone.waitForMessageScreen();
        assertTrue(phone.hasCommand("Send") && phone.hasCommand("Edit text") && phone.hasCommand("Preview") && phone.hasCommand("Edit font"));
        assertEquals(1, EmulatedPhone.records("drafts").size());
        assertTrue(EmulatedPhone.records("drafts").get(0).contains("|Hi there:-))|"));

        phone.command("Edit text");
        phone.waitFor("Text message");
        // A trailing newline must still lead to the message screen.
        phone.type("Ends in a line break\n");
        phone.command("Ok");
        phone.waitForMessageScreen();
    }
}
