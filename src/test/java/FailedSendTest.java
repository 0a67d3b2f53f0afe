/*
 * Uses the offline flag to make a send fail, then checks that the message moved from drafts to
 * outbox. A send from Outbox that still fails while offline leaves it there. Once online again,
 * the next send goes out and moves it to sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: a refused send moves the draft to Outbox; sent from there later, it moves to Sent. */
public class FailedSendTest {

    @Test
    public void refusedSendGoesToOutboxAndALaterSendToSent() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.writeMessage("Later");
        phone.offline(true);
        phone.sendTo("0815111");
        phone.waitForText("Message sending failed. Reason: Exception");
        EmulatedPhone.waitForRecords("outbox", 1);
        assertEquals(0, EmulatedPhone.records("drafts").size());
        // The single outgoing line is the one from subscribing; the refused send added none.
        assertEquals(1, phone.sent().size());

        phone.command("Ok");
        phone.waitFor("Messaging");
        // Main menu entry 4 is Outbox.
        phone.open(4);
        phone.waitFor("Outbox");
        phone.open(0);
        phone.waitForMessageScreen();
        assertTrue(phone.hasCommand("Send"));
        // An Outbox message offers Send but neither editing nor answering commands.
        assertFalse(phone.hasCommand("Edit text") || phone.hasCommand("Forward") || phone.hasCommand("Reply"));

        phone.command("Send");
        phone.waitFor("Add recipient");
        // Send with no number typed uses the recipient kept with the message, as the last
        // assertion shows.
        phone.command("Send");
        phone.waitForText("Message sending failed.");
        phone.command("Ok");
        phone.waitFor("Outbox");
        assertEquals(1, EmulatedPhone.records("outbox").size());

        phone.offline(false);
        phone.open(0);
        phone.waitForMessageScreen();
        phone.command("Send");
        phone.waitFor("Add recipient");
        phone.command("Send");
        phone.waitForText("Message sent!");
        EmulatedPhone.waitForRecords("sent", 1);
        assertEquals(0, EmulatedPhone.records("outbox").size());
        assertEquals("sms://867\tC 0815111 Later CWM@", phone.sent().get(1));
    }
}
