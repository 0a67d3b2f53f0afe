/*
 * Calls the MIDlet's pause and start directly through MicroEmulator's access while typed text is
 * still unsaved. It checks that the pause stored that text as one drafts record and that resuming
 * shows the same text box again, then exits through the Exit command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 13: pausing keeps the text being written in Drafts, resuming returns to it, Exit ends. */
public class ExitPauseResumeTest {

    @Test
    public void pauseKeepsTheDraftResumeReturnsAndExitEnds() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        MIDletAccess lifecycle = MIDletBridge.getMIDletAccess(phone.midlet);
        phone.open(0);
        phone.waitFor("Text message");
        phone.type("Unsent words");
        lifecycle.pauseApp();
        assertEquals(1, EmulatedPhone.records("drafts").size());
        // The typed text sits between "|" separators inside the stored record.
        assertTrue(EmulatedPhone.records("drafts").get(0).contains("|Unsent words|"));
        lifecycle.startApp();
        phone.waitFor("Text message");
        assertEquals("Unsent words", phone.text());

        phone.command("Exit");
        phone.waitForEnd();
        // The exit path leaves the static SplashCanvas.state at 1.
        assertEquals(1, SplashCanvas.state);
    }
}
