/*
 * Checks how Message2 splits off a trailing style word, the record string that RmsManager writes
 * and reads back, replacement by record id, and how BackStack treats repeated titles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the folders rest on: the " CWM" suffix, the record format, edits, and the Back stack. */
public class StoreRulesTest {
    private static RmsManager store;

    @BeforeClass
    public static void start() throws Exception {
        EmulatedPhone phone = EmulatedPhone.startSubscribed();
        store = new RmsManager((MainMIDlet) phone.midlet, null);
    }

    @Test
    public void styleSuffixSplitsOffTheLastWordOnlyForUserMessages() {
        Message2 styled = new Message2("1", "hi there CWMQA", 0, 0);
        assertEquals("hi there", styled.subject);
        assertEquals(" CWMQA", styled.suffix);
        assertEquals("hi there CWMQA", styled.getFullText());
        // The suffix is split off only when it is the last word and some word comes before it. A
        // text that is only the style word, or one with a word after it, keeps an empty suffix.
        assertEquals("", new Message2("1", " CWMA", 0, 0).suffix);
        assertEquals("", new Message2("1", "a CWMA b", 0, 0).suffix);
        // With 1 as the third argument, the address becomes 868 and the full text stays whole.
        Message2 request = new Message2("123", "REG CWMA", 1, 0);
        assertEquals("868", request.sender);
        assertEquals("REG CWMA", request.getFullText());
    }

    @Test
    public void recordStringComesBackThroughLoadFolderAndAnEditReplacesItsEntry() {
        Message2 msg = new Message2("0815", "first CWMA", 0, 0);
        msg.status = 1;
        msg.stampDate();
        int id = store.saveRecord("outbox", msg.toRecordString(), 0);
        store.reset();
        store.loadFolder("outbox");
        Message2 back = RmsManager.getMessage(3, 0);
        assertEquals(id, back.recordId);
        // The fields are status letter (O for status 1), date, address, subject, and the suffix
        // with its leading space, each followed by "|".
        assertEquals("O|" + msg.date + "|0815|first| CWMA|", back.toRecordString());

        back.subject = "second";
        store.saveRecord("outbox", back.toRecordString(), id);
        // Saving under the existing id replaces the entry, so there is still one label, "address
        // subject".
        assertEquals(1, RmsManager.getFolderLabels(3).length);
        assertEquals("0815 second", RmsManager.getFolderLabels(3)[0]);
    }

    @Test
    public void backStackSkipsAPushOfTheSameTitle() {
        BackStack history = new BackStack();
        assertNull(history.pop());
        Form inbox = new Form("Inbox");
        history.push(inbox);
        // This is another object with the same title, so it is not pushed, and the first Inbox
        // form comes back.
        history.push(new Form("Inbox"));
        history.push(new Form("Sent"));
        assertEquals("Sent", history.pop().getTitle());
        assertSame(inbox, history.pop());
        assertNull(history.peek());
    }
}
