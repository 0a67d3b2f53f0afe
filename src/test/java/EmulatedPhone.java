/*
 * Boots the MIDlet inside MicroEmulator's headless runner in the same JVM, then acts on whichever
 * Displayable is current. It chooses commands through the display access, sends key presses, sets
 * text and reads back screen text, record stores and the spool files that the SMS layer reads and
 * writes. Every action is followed by settle(), which waits until queued events are handled. Every
 * wait polls each 50 ms up to a ten-second limit before failing with a description of the screen
 * on show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MainMIDlet in MicroEmulator's headless device (memory record stores) with the SMS stand-in
 * on a temporary spool folder, and drives it as its user does: the commands of the screen on
 * show, keys, text typed into fields. Each test class runs in a JVM of its own.
 */
public final class EmulatedPhone {
    /**
     * Key codes handed unchanged to the display's keyPressed and keyReleased; the names give the
     * key each is used for in the tests.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Upper bound for every polling wait except the start loop.
     */
    private static final long TIMEOUT_MILLIS = 10000;

    public final File spool;
    public final MIDlet midlet;
    private final Display display;
    private final DisplayAccess access;

    /**
     * Picks up whatever MIDlet the bridge reports as current, so it is only built by start(),
     * after Headless.main has launched MainMIDlet.
     */
    private EmulatedPhone(File spool) {
        this.spool = spool;
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet with the emulator's extra options, and waits for its first screen. */
    public static EmulatedPhone start(String... options) throws Exception {
        // A fresh temporary folder on each start, published through the sms.spool system property
        // before the MIDlet runs.
        File spool = Files.createTempDirectory("sms").toFile();
        System.setProperty("sms.spool", spool.getPath());
        ArrayList<String> args = new ArrayList<String>(Arrays.asList(options));
        // The caller's options come first, then the arguments that load MainMIDlet with the system
        // class loader, the same loader whose classes the tests read static fields from.
        args.addAll(Arrays.asList("--appclassloader", "system", "MainMIDlet"));
        Headless.main(args.toArray(new String[0]));
        EmulatedPhone phone = new EmulatedPhone(spool);
        // Unlike the other waits, this loop has no time limit.
        while (phone.screen() == null) {
            Thread.sleep(50);
        }
        return phone;
    }

    /** Start, then Subscribe on the Activation screen and Ok: the main menu. */
    public static EmulatedPhone startSubscribed() throws Exception {
        EmulatedPhone phone = start();
        // A fresh start shows Activation first; Subscribe brings an acknowledgement whose Ok leads
        // to the main menu.
        phone.waitFor("Activation");
        phone.command("Subscribe");
        phone.waitForText("Your request to subscribe");
        phone.command("Ok");
        phone.waitFor("Messaging");
        return phone;
    }

    /** From the main menu: New Message, the text, Ok; the message screen shows. */
    public void writeMessage(String text) throws Exception {
        // Main menu entry 0 opens the text box titled "Text message".
        open(0);
        waitFor("Text message");
        type(text);
        command("Ok");
        waitForMessageScreen();
    }

    /** Send on the message screen, each number typed into To: (Add recipient between them), Send. */
    public void sendTo(String... numbers) throws Exception {
        command("Send");
        waitFor("Add recipient");
        // With n numbers, the first n-1 are followed by Add recipient and the last by Send; with
        // no numbers the loop does nothing and the caller stays on the recipient form.
        for (int i = 0; i < numbers.length; i++) {
            type(numbers[i]);
            command(i < numbers.length - 1 ? "Add recipient" : "Send");
        }
    }

    public Displayable screen() {
        return display.getCurrent();
    }

    public Displayable waitFor(String title) throws Exception {
        return waitFor(title, null);
    }

    /** Waits for the message screen, a ComposeCanvas. */
    public ComposeCanvas waitForMessageScreen() throws Exception {
        return (ComposeCanvas) waitFor(null, ComposeCanvas.class);
    }

    /** Waits for a screen with this title, or of this kind where one is given. */
    private Displayable waitFor(String title, Class<?> kind) throws Exception {
        // Matches by kind when one is given, otherwise by exact title, so title may be null only
        // when a kind is passed.
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            Displayable current = screen();
            if (current != null && (kind != null ? kind.isInstance(current) : title.equals(current.getTitle()))) {
                return current;
            }
            Thread.sleep(50);
        }
        // fail throws AssertionError, so the null return is never reached.
        fail("screen '" + (kind != null ? kind.getName() : title) + "' did not show; on show: " + describe());
        return null;
    }

    public void waitForText(String part) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            // Searches the text() rendering, so part may lie in a text box, list entries, form
            // items or a canvas field.
            if (text().contains(part)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("'" + part + "' did not show; on show: " + describe());
    }

    /** Chooses the command with this label on the screen on show, as a soft key or its menu does. */
    public void command(String label) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            Displayable current = screen();
            for (Object each : commands(current)) {
                Command c = (Command) each;
                // Needs an exact label on a screen that already has a listener; the first match
                // wins, and until one is found the loop retries, which covers a screen still being
                // set up.
                if (c.getLabel().equals(label) && call(current, "getCommandListener") != null) {
                    access.commandAction(c, current);
                    settle();
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no command '" + label + "' on " + describe());
    }

    /**
     * Checks once without waiting, so it reflects only the screen on show at this moment.
     */
    public boolean hasCommand(String label) throws Exception {
        for (Object each : commands(screen())) {
            if (((Command) each).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    public void key(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            // Press and release as a pair, settling after each key so the next key meets the
            // screen the previous one led to.
            access.keyPressed(keyCode);
            access.keyReleased(keyCode);
            settle();
        }
    }

    /** Moves the list's selection to index and presses Fire. */
    public void open(int index) throws Exception {
        ((List) screen()).setSelectedIndex(index, true);
        // Setting the selection alone runs no command; the Fire key makes the list act on it.
        key(FIRE);
    }

    /** Types into the text box, or into the first text field of the form, on show. */
    public void type(String text) throws Exception {
        // Any screen that is not a TextBox is cast to Form, so a list or canvas on show throws
        // ClassCastException here.
        Displayable current = screen();
        if (current instanceof TextBox) {
            ((TextBox) current).setString(text);
        } else {
            Form form = (Form) current;
            // Only the first TextField is set; later fields keep their contents.
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof TextField) {
                    ((TextField) form.get(i)).setString(text);
                    return;
                }
            }
            fail("no text field on " + describe());
        }
    }

    /** The words on show: the text of a text box, list entries, form items, or a canvas's message. */
    public String text() throws Exception {
        Displayable current = screen();
        StringBuilder sb = new StringBuilder();
        // A text box gives its raw string with no trailing newline; list entries and form items
        // each end in one; a form item is its label, a space and, for a StringItem, its text, and
        // a null label appends the word null.
        if (current instanceof TextBox) {
            sb.append(((TextBox) current).getString());
        } else if (current instanceof List) {
            List list = (List) current;
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.getString(i)).append('\n');
            }
        } else if (current instanceof Form) {
            Form form = (Form) current;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                sb.append(item.getLabel()).append(' ');
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText());
                }
                sb.append('\n');
            }
        } else if (current != null) {
            // Any other screen, such as a canvas, contributes its "text" and "message" fields read
            // by reflection; one declaring neither adds nothing.
            for (String name : new String[] {"text", "message"}) {
                try {
                    sb.append(field(current, name));
                } catch (NoSuchFieldException e) {
                    // not this kind of canvas
                }
            }
        }
        return sb.toString();
    }

    /** Lines that went out through the network: "sms://<number>\t<payload>". */
    public java.util.List<String> sent() throws Exception {
        File out = new File(spool, "outgoing.txt");
        // A missing file means nothing has gone out yet and gives an empty list.
        return out.exists() ? Files.readAllLines(out.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    /** Waits for count sent lines that end in the given text, and returns them. */
    public java.util.List<String> waitForSent(String ending, int count) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        java.util.List<String> found = new ArrayList<String>();
        // Sleeps before the first scan and rescans the whole file each time; it does not fail at
        // the timeout but returns whatever it found, so callers check the size.
        while (found.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            found.clear();
            for (String line : sent()) {
                if (line.endsWith(ending)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    /** Waits until the MIDlet has ended and the emulator's launcher took its place. */
    public void waitForEnd() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // The MIDlet counts as ended once the bridge reports a different current MIDlet.
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    public static void waitForRecords(String store, int count) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        // Polls for the exact count, then asserts it, so a timeout fails with the store name as
        // message.
        while (records(store).size() != count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(store, count, records(store).size());
    }

    public void offline(boolean on) throws Exception {
        // The presence of a file named offline in the spool is the switch; creating it twice or
        // deleting a missing one changes nothing.
        File flag = new File(spool, "offline");
        if (on) {
            flag.createNewFile();
        } else {
            flag.delete();
        }
    }

    /** Hands the phone an incoming SMS through the stand-in's spool. */
    public void deliver(String name, String sender, byte[] text) throws Exception {
        File tmp = new File(spool, name);
        // The file holds the sender and a newline, followed directly by the payload bytes.
        byte[] head = (sender + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] all = Arrays.copyOf(head, head.length + text.length);
        System.arraycopy(text, 0, all, head.length, text.length);
        // Written in the spool root and then moved into incoming in one rename, so it never shows
        // there half-written; the incoming folder must already exist.
        Files.write(tmp.toPath(), all);
        tmp.renameTo(new File(new File(spool, "incoming"), name));
    }

    /** The records of a store as the MIDlet wrote them, oldest first; none for a missing store. */
    public static java.util.List<String> records(String store) throws Exception {
        java.util.List<String> out = new ArrayList<String>();
        RecordStore rs;
        try {
            // Opened without create, so reading a missing store never makes it.
            rs = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return out;
        }
        // IDs run from 1 up to getNextRecordID, which covers every record ever added in order;
        // only the first UTF string of each record is read.
        for (int id = 1; id < rs.getNextRecordID(); id++) {
            try {
                out.add(new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF());
            } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                // deleted record
            }
        }
        // Closed again so opens and closes stay balanced.
        rs.closeRecordStore();
        return out;
    }

    /** A field of the object, or a static field of the class, that the screen paints from. */
    public static Object field(Object target, String name) throws Exception {
        // A Class reads a static field, anything else an instance field; getDeclaredField looks
        // only at that class itself, and setAccessible lets private fields be read.
        boolean isClass = target instanceof Class;
        Field f = (isClass ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(isClass ? null : target);
    }

    /** Waits until the events queued so far, key presses among them, have been handled. */
    private void settle() throws Exception {
        final Object done = new Object();
        // One-element array so the anonymous Runnable can set a flag the waiting thread reads.
        final boolean[] ran = {false};
        // callSerially runs after the events already queued, so its run marks the point where they
        // have all been handled.
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // Checking the flag under the lock covers a run that finished before the wait starts;
            // the wait ends quietly after two seconds.
            if (!ran[0]) {
                done.wait(2000);
            }
        }
    }

    private static Vector<?> commands(Displayable d) throws Exception {
        return (Vector<?>) call(d, "getCommands");
    }

    private static Object call(Displayable d, String method) throws Exception {
        // Both getCommands and getCommandListener are declared on Displayable and reached by
        // reflection with access forced.
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(d);
    }

    private String describe() throws Exception {
        Displayable current = screen();
        // Used only in failure messages: class name, title and on-screen text.
        return current == null ? "nothing" : current.getClass().getName() + " '" + current.getTitle() + "': " + text();
    }
}
