/*
 * Goes through Inbox, Drafts and Sent in one run. It checks an empty folder's placeholder, a
 * delivered SMS that becomes read once opened, the commands each folder's message screen offers,
 * and the list text shown on the way back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 7: folder lists, "(no messages)", opening marks read, commands by folder, Back. */
public class FoldersTest {

    /**
     * Opens a folder from its main menu index, waits for its title and opens its first entry.
     */
    private static void openFolderEntry(EmulatedPhone phone, int menuIndex, String folder) throws Exception {
        phone.open(menuIndex);
        phone.waitFor(folder);
        phone.open(0);
        phone.waitForMessageScreen();
    }

    @Test
    public void foldersListTheirMessagesAndOpenThemWithTheirCommands() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        phone.open(2);
        phone.waitFor("Drafts");
        assertEquals("\n\n(no messages) \n", phone.text());
        phone.command("Back");
        phone.writeMessage("Draft");
        phone.command("Back");
        phone.waitFor("Messaging");

        // Delivered while the main menu shows; the arrival alert is dismissed with Ok below.
        phone.deliver("1.txt", "+6281512345", "Twenty-five characters!!".getBytes(StandardCharsets.UTF_8));
        EmulatedPhone.waitForRecords("inbox", 1);
        phone.command("Ok");
        phone.waitFor("Messaging");
        openFolderEntry(phone, 1, "Inbox");
        // Once opened, the stored record begins with the status letter O.
        assertTrue(EmulatedPhone.records("inbox").get(0).startsWith("O|"));
        assertTrue(phone.hasCommand("Reply") && phone.hasCommand("Forward"));
        assertFalse(phone.hasCommand("Send"));
        phone.command("Back");
        phone.waitFor("Inbox");
        // The entry shows the sender without its plus sign and the first 20 characters of the
        // text, "Twenty-five characte".
        assertEquals("6281512345 Twenty-five characte\n", phone.text());
        // The draft written earlier is still stored.
        assertTrue(EmulatedPhone.records("drafts").get(0).contains("|Draft|"));
        phone.command("Back");

        openFolderEntry(phone, 2, "Drafts");
        assertTrue(phone.hasCommand("Send") && phone.hasCommand("Edit text"));
        assertFalse(phone.hasCommand("Reply") || phone.hasCommand("Forward"));

        // Sending from a draft returns to the Drafts list after Ok.
        phone.sendTo("123");
        phone.waitForText("Message sent!");
        phone.command("Ok");
        phone.waitFor("Drafts");
        phone.command("Back");
        phone.waitFor("Messaging");
        // Of Send, Reply and Forward, a Sent message offers only Forward.
        openFolderEntry(phone, 3, "Sent");
        assertTrue(phone.hasCommand("Forward"));
        assertFalse(phone.hasCommand("Send") || phone.hasCommand("Reply"));
    }
}
