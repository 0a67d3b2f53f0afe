/*
 * Checks the Message Details form for an inbox message (From, Date, shortened Subject) and for a
 * sent one (To and the whole Subject).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 10: From (Inbox) or To, Date, and the Subject cut to 19 characters and "..". */
public class MessageDetailsTest {

    @Test
    public void detailsShowSenderOrRecipientDateAndShortSubject() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.deliver("1.txt", "+6281512345", "A subject of many words".getBytes(StandardCharsets.UTF_8));
        phone.waitForText("New message arrived.");
        phone.command("Ok");
        phone.open(1);
        phone.waitFor("Inbox");
        // Details apply to the selected inbox entry without opening it.
        phone.command("Message details");
        phone.waitFor("Message Details");
        // The 23-character text is cut to its first 19 characters, "A subject of many w", plus
        // ".."; only the format of the date is matched, not its value.
        assertTrue(phone.text(), phone.text().matches("From: 6281512345\nDate: \\d{4}/\\d+/\\d+ \\d+:\\d\\d\nSubject: A subject of many w..\n"));
        phone.command("Back");
        phone.waitFor("Inbox");
        phone.command("Back");

        phone.writeMessage("Short");
        phone.sendTo("123");
        phone.waitForText("Message sent!");
        phone.command("Ok");
        phone.waitFor("Messaging");
        phone.open(3);
        phone.waitFor("Sent");
        phone.command("Message details");
        assertTrue(phone.text(), phone.text().startsWith("To: 123\n"));
        // "Short" is under 19 characters, so it is shown whole without dots.
        assertTrue(phone.text().endsWith("Subject: Short\n"));
    }
}
