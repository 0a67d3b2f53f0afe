/*
 * Delivers SMS files into the spool and checks the inbox record, the colour of the Inbox icon in
 * the main list and the message screen's background. It then checks how the arrival alert behaves
 * behind a send result and behind Help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 6: an SMS on the MIDlet's port lands in the Inbox as new, with the alert and the new-mail icon. */
public class ReceiveMessageTest {

    /**
     * Reads the top-left pixel of main list entry 1 and drops the alpha byte, telling which Inbox
     * icon is shown.
     */
    private static int inboxIconColour() {
        int[] pixel = new int[1];
        Image icon = MainMIDlet.mainList.getImage(1);
        icon.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void incomingSmsIsStoredAsNewAndShownWithItsStyling() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.deliver("1.txt", "+6281512345", "Hello CWMA".getBytes(StandardCharsets.UTF_8));
        phone.waitForText("New message arrived.");
        EmulatedPhone.waitForRecords("inbox", 1);
        // The record holds status N, the sender without its plus sign, and "Hello" and " CWMA" in
        // separate fields.
        assertTrue(EmulatedPhone.records("inbox").get(0).matches("N\\|.*\\|6281512345\\|Hello\\| CWMA\\|"));
        assertEquals(0x0099FF, inboxIconColour());

        phone.command("Ok");
        phone.open(1);
        phone.waitFor("Inbox");
        phone.open(0);
        phone.waitForMessageScreen();
        assertEquals(0x66CCFF, EmulatedPhone.field(ComposeCanvas.class, "backgroundColor"));

        // Behind a send result on show, the alert waits for Back; a binary SMS is stored as text.
        phone.command("Back");
        phone.command("Back");
        phone.waitFor("Messaging");
        // Once the message has been opened, the icon pixel changes from 0x0099FF to 0x336699.
        assertEquals(0x336699, inboxIconColour());
        phone.writeMessage("Hi");
        phone.sendTo("123");
        phone.waitForText("Message sent!");
        phone.deliver("2.bin", "+62816", new byte[] {'b', 'i', 'n'});
        EmulatedPhone.waitForRecords("inbox", 2);
        // The arrival is stored while the send result stays on show.
        assertEquals("Send message", phone.screen().getTitle());
        // Ok on the send result then brings up the waiting arrival alert.
        phone.command("Ok");
        phone.waitForText("New message arrived.");
        // The three payload bytes are stored as the text bin.
        assertTrue(EmulatedPhone.records("inbox").get(1).contains("|62816|bin|"));

        // An SMS that arrives behind Help on the message screen leaves that message to be sent.
        phone.command("Ok");
        phone.waitFor("Messaging");
        phone.writeMessage("Mine");
        phone.command("Help");
        phone.deliver("3.txt", "+62817", "Theirs".getBytes(StandardCharsets.UTF_8));
        phone.waitForText("New message arrived.");
        phone.command("Ok");
        phone.waitForMessageScreen();
        phone.sendTo("123");
        // Exactly one line with the user's own text goes out, so the arrival left the message
        // being written untouched.
        assertEquals(1, phone.waitForSent("C 123 Mine CWM@", 1).size());
    }
}
