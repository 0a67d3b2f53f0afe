/*
 * Walks the delete flows through the screens. Three drafts are written from the main menu. One is
 * deleted from the Drafts list after first answering No, one from its opened message screen, and
 * the last by Delete all. After each step both the drafts record store and the list text are
 * checked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: Delete from the list and from an open message, Delete all, each after Yes/No. */
public class DeleteTest {

    @Test
    public void deleteAndDeleteAllAskFirstAndChangeStoreAndList() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        for (String text : new String[] {"one", "two", "three"}) {
            phone.writeMessage(text);
            phone.command("Back");
            phone.waitFor("Messaging");
        }
        // Main menu entry 2 opens Drafts, whose list shows the newest draft first.
        phone.open(2);
        phone.waitFor("Drafts");
        phone.command("Delete");
        phone.waitForText("Delete this message?");
        // No must leave all three records in place.
        phone.command("No");
        phone.waitFor("Drafts");
        assertEquals(3, EmulatedPhone.records("drafts").size());

        phone.command("Delete");
        phone.command("Yes");
        phone.waitForText("Message deleted!");
        assertEquals(2, EmulatedPhone.records("drafts").size());
        phone.command("Ok");
        phone.waitFor("Drafts");
        // Entry 0 of the list, "three", was the one deleted.
        assertEquals(" two\n one\n", phone.text());

        // Deleting from the opened message screen of "two" also returns to the Drafts list.
        phone.open(0);
        phone.waitForMessageScreen();
        phone.command("Delete");
        phone.command("Yes");
        phone.waitForText("Message deleted!");
        assertEquals(1, EmulatedPhone.records("drafts").size());
        phone.command("Ok");
        phone.waitFor("Drafts");
        assertEquals(" one\n", phone.text());

        phone.command("Delete all");
        phone.waitForText("Delete all 1 messages in Drafts?");
        phone.command("Yes");
        phone.waitForText("All Drafts messages deleted!");
        assertEquals(0, EmulatedPhone.records("drafts").size());
        phone.command("Ok");
        phone.waitFor("Drafts");
        // The empty folder's placeholder text, as FoldersTest also expects it.
        assertEquals("\n\n(no messages) \n", phone.text());
    }
}
