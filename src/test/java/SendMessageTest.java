/*
 * Sends one message to two numbers and checks that the spool gets one line per recipient after the
 * subscribe line, with the port depending on the number. It also checks that the draft moved to
 * sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Job 4: recipients, one SMS each to 867 or 869, and the draft moved to Sent. */
public class SendMessageTest {

    @Test
    public void eachRecipientGetsOneSmsAndTheDraftMovesToSent() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.writeMessage("Hi");
        phone.command("Send");
        Displayable form = phone.waitFor("Add recipient");
        phone.command("Send");
        // Send with no recipient gives a new recipient form instead of sending.
        assertNotSame(form, phone.waitFor("Add recipient"));

        phone.type("123");
        phone.command("Add recipient");
        phone.type("+6281512345");
        phone.command("Send");
        phone.waitForText("Message sent!");
        EmulatedPhone.waitForRecords("sent", 2);
        // 123 goes out on 869 and +6281512345 on 867, each payload carrying its own number.
        assertEquals(Arrays.asList("sms://868\tREG", "sms://869\tC 123 Hi CWM@", "sms://867\tC 6281512345 Hi CWM@"), phone.sent());
        assertEquals(0, EmulatedPhone.records("drafts").size());
        // Record 1 is the second recipient's copy.
        assertTrue(EmulatedPhone.records("sent").get(1).contains("|6281512345|Hi| CWM@|"));
    }
}
