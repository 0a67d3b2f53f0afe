/*
 * Replaces MicroEmulator's push registry delegate with one that records the registration and
 * throws. It then starts the MIDlet and checks the connection, class and filter it asked for. It
 * also checks the warning alert shown before Activation.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.PushRegistryDelegate;

/** Job 14: at start the MIDlet registers sms://:6911; when the registry refuses, an alert says why. */
public class PushRegistryTest {
    /**
     * Static so the test can read what the delegate received: the three arguments joined by single
     * spaces.
     */
    static String registered;

    /** A push registry that refuses: the port is taken. */
    public static class RefusingRegistry implements PushRegistryDelegate, Implementation {
        public void registerConnection(String connection, String midlet, String filter) throws IOException {
            registered = connection + " " + midlet + " " + filter;
            throw new IOException("port taken");
        }

        public String getMIDlet(String connection) {
            return null;
        }

        public String getFilter(String connection) {
            return null;
        }

        public String[] listConnections(boolean available) {
            return new String[0];
        }

        public long registerAlarm(String midlet, long time) {
            return 0;
        }

        public boolean unregisterConnection(String connection) {
            return false;
        }
    }

    @Test
    public void refusedRegistrationIsReported() throws Exception {
        // Registered before start so the MIDlet meets this delegate at launch.
        ImplFactory.register(PushRegistryDelegate.class, new RefusingRegistry());
        EmulatedPhone phone = EmulatedPhone.start();
        assertEquals("sms://:6911 MainMIDlet *", registered);
        phone.waitForText("Port already used. Application will not auto-start upon incoming messages.");
        phone.command("Ok");
        phone.waitFor("Activation");
    }
}
