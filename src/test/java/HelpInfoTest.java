/*
 * Opens Info from main menu entry 6 and Help from the text box, reading InfoCanvas's static fields
 * to check its content and scrolling. The left soft key returns to the screen it came from; the
 * right one ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 12: Info and Help, scrolling by pages, the Back soft key returns and the Exit soft key exits. */
public class HelpInfoTest {

    private static Object info(String name) throws Exception {
        return EmulatedPhone.field(InfoCanvas.class, name);
    }

    @Test
    public void infoAndHelpScrollByPagesAndTheirSoftKeysWork() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.open(6);
        phone.waitFor("Info");
        assertTrue(Arrays.asList((String[]) info("lines")).containsAll(Arrays.asList("<B>About", "<B>Disclaimer")));
        phone.key(EmulatedPhone.SOFT_LEFT);
        phone.waitFor("Messaging");

        phone.open(0);
        phone.waitFor("Text message");
        phone.command("Help");
        phone.waitFor("Info");
        // Help is the same canvas as Info, with HELP in its title field.
        assertEquals("HELP", info("title"));
        phone.key(EmulatedPhone.DOWN);
        // One DOWN press moves scrollOffset by minus one page of lines, and one UP press brings it
        // back to 0.
        assertEquals(-(Integer) info("linesPerPage"), info("scrollOffset"));
        phone.key(EmulatedPhone.UP);
        assertEquals(0, info("scrollOffset"));
        phone.key(EmulatedPhone.SOFT_LEFT);
        phone.waitFor("Text message");

        phone.command("Help");
        phone.waitFor("Info");
        phone.key(EmulatedPhone.SOFT_RIGHT);
        phone.waitForEnd();
    }
}
