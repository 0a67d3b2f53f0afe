/*
 * Follows a first run through the splash, Activation and Subscribe. It expects exactly one REG SMS
 * to 868, the seven main-menu entries, and a later subscription check that goes straight to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 1: splash, Activation on a first run, Subscribe sends REG to 868, then the main menu. */
public class StartAndActivationTest {

    @Test
    public void subscribeOnFirstRunLeadsToTheMainMenuAndIsKept() throws Exception {
        EmulatedPhone phone = EmulatedPhone.start();
        assertTrue(phone.screen() instanceof SplashCanvas);
        phone.waitFor("Activation");
        assertTrue(phone.hasCommand("Subscribe") && phone.hasCommand("Exit"));
        // Help is not offered before subscribing.
        assertFalse(phone.hasCommand("Help"));

        phone.command("Subscribe");
        phone.waitForText("Your request to subscribe to this service has been sent.");
        assertEquals(Arrays.asList("sms://868\tREG"), phone.sent());
        phone.command("Ok");
        phone.waitFor("Messaging");
        // text() gives the menu entries one per line, each ending in a newline.
        assertEquals("New Message\nInbox\nDrafts\nSent\nOutbox\nXtra\nInfo\n", phone.text());

        // The next start reads the saved status and goes straight to the main menu.
        ((MainMIDlet) phone.midlet).checkSubscription();
        phone.waitFor("Messaging");
    }
}
