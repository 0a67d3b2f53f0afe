/*
 * Runs each Xtra request once with the network up and once with it down. It checks the exact SMS
 * lines sent to 868 and the success or failure dialog of each request.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Job 11: Invite, Subscribe and Unsubscribe send to 868 after their confirmations; failures say why. */
public class XtraTest {

    /**
     * Entry 0 is Invite, which needs a number and a Yes; entries 1 and 2 need only their confirm
     * command.
     */
    private static void choose(EmulatedPhone phone, int entry, String confirm) throws Exception {
        phone.waitFor("Xtra");
        phone.open(entry);
        if (entry == 0) {
            phone.waitFor("Add recipient");
            phone.type("+0812");
            phone.command("Invite");
            phone.waitForText("An invitation message will be sent to +0812. Continue?");
            phone.command("Yes");
        } else {
            phone.command(confirm);
        }
    }

    @Test
    public void xtraRequestsGoTo868AndReportTheirOwnFailures() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.open(5);
        phone.waitFor("Xtra");
        phone.open(0);
        phone.waitFor("Add recipient");
        // Invite with no number stays on Add recipient and sends nothing.
        phone.command("Invite");
        phone.waitFor("Add recipient");
        phone.command("Back");

        String[] sent = {"Invitation message sent!", "Your request to subscribe to this service has been sent.", "Your request to unsubscribe this service has been sent."};
        String[] failed = {"Invitation message could not be sent.", "Service activation failed", "Service termination failed"};
        String[] confirms = {null, "Subscribe", "Unsubscribe"};
        for (int entry = 0; entry < 3; entry++) {
            choose(phone, entry, confirms[entry]);
            phone.waitForText(sent[entry]);
            phone.command("Ok");
        }
        // The first REG comes from the subscribed start, and the invite line carries 0812 without
        // its plus.
        assertEquals(Arrays.asList("sms://868\tREG", "sms://868\tI  0812", "sms://868\tREG", "sms://868\tUNREG"), phone.sent());

        phone.offline(true);
        for (int entry = 0; entry < 3; entry++) {
            choose(phone, entry, confirms[entry]);
            phone.waitForText(failed[entry]);
            // Every failure dialog also gives a reason line.
            phone.waitForText("Reason: Exception");
            phone.command("Ok");
        }
        // While offline nothing is written, so the count stays at 4.
        assertEquals(4, phone.sent().size());
    }
}
