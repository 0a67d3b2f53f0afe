/*
 * Replies to a delivered SMS and checks that the sender is filled in as recipient and what goes
 * out. It then forwards the same message and checks that only its text reaches the text box while
 * its background colour carries over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 8: Reply writes to the sender; Forward takes the text and its styling. */
public class ReplyForwardTest {

    @Test
    public void replyGoesToTheSenderAndForwardKeepsTheStyling() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.deliver("1.txt", "+6281512345", "Hello CWMA".getBytes(StandardCharsets.UTF_8));
        phone.waitForText("New message arrived.");
        phone.command("Ok");
        phone.open(1);
        phone.waitFor("Inbox");

        phone.command("Reply");
        phone.waitFor("Text message");
        phone.type("Thanks");
        phone.command("Ok");
        phone.waitForMessageScreen();
        phone.command("Send");
        phone.waitFor("Add recipient");
        // The recipient comes from the original sender, without its plus sign.
        assertTrue(phone.text(), phone.text().contains("Recipients:  6281512345"));
        phone.command("Send");
        phone.waitForText("Message sent!");
        EmulatedPhone.waitForRecords("sent", 1);
        assertEquals("sms://867\tC 6281512345 Thanks CWM@", phone.sent().get(1));

        phone.command("Ok");
        phone.waitFor("Inbox");
        phone.open(0);
        phone.waitForMessageScreen();
        phone.command("Forward");
        phone.waitFor("Text message");
        // Only "Hello" reaches the editable text, yet the message screen gets back the sender's
        // background colour.
        assertEquals("Hello", phone.text());
        phone.command("Ok");
        phone.waitForMessageScreen();
        assertEquals(0x66CCFF, EmulatedPhone.field(ComposeCanvas.class, "backgroundColor"));
    }
}
