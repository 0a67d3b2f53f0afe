/*
 * Checks sending and receiving rules on one subscribed phone that all tests share. It covers
 * splitting a recipient list into one SMS per number, cleaning the sender address of a received
 * SMS, and the part-count prompt for long text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules sending and receiving rest on: recipients, routes, the sender's number, the part count. */
public class SmsRulesTest {
    /**
     * Started once in start(), so sends and inbox records can carry over from one test to the
     * next.
     */
    private static EmulatedPhone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = EmulatedPhone.startSubscribed();
    }

    @Test
    public void oneSmsEachRecipientRoutedByHomePrefix() throws Exception {
        // Semicolons separate recipients, and spaces around a number are dropped. The empty entry
        // after the last semicolon gives no SMS, so five lines are expected.
        MainMIDlet.currentMessage = new Message2("0815111; 62816222 ;062855333;0811444; 8575;", "x", 0, 0);
        ((MainMIDlet) phone.midlet).sendMessage(0);
        java.util.List<String> sent = phone.waitForSent(" x", 5);
        // Each payload is "C <number> <text>". Only 0811444 goes to 869; every other number goes
        // to 867, including the short 8575.
        assertEquals(Arrays.asList("sms://867\tC 0815111 x", "sms://867\tC 62816222 x", "sms://867\tC 062855333 x",
                "sms://869\tC 0811444 x", "sms://867\tC 8575 x"), sent);
    }

    @Test
    public void senderNumberLosesSchemePlusAndPort() throws Exception {
        phone.deliver("1.txt", "+62815:6911", "a".getBytes(StandardCharsets.UTF_8));
        phone.deliver("2.txt", "0815", "b".getBytes(StandardCharsets.UTF_8));
        EmulatedPhone.waitForRecords("inbox", 2);
        // "+62815:6911" is stored as 62815, without the plus and without ":6911", while a plain
        // 0815 is kept unchanged.
        assertTrue(EmulatedPhone.records("inbox").get(0).contains("|62815|a|"));
        assertTrue(EmulatedPhone.records("inbox").get(1).contains("|0815|b|"));
    }

    @Test
    public void longTextAsksHowManyPartsPastOneSms() throws Exception {
        char[] text = new char[300];
        Arrays.fill(text, 'a');
        // With the five-character " CWM@" added, 139+5=144 stays on MessageCanvas with no prompt,
        // 140+5=145 asks for 2 parts, and 300+5=305 asks for 3.
        MainMIDlet.currentMessage = new Message2("1", new String(text, 0, 139) + " CWM@", 0, 0);
        ((MainMIDlet) phone.midlet).confirmSend();
        assertTrue(phone.screen() instanceof MessageCanvas);

        MainMIDlet.currentMessage = new Message2("1", new String(text, 0, 140) + " CWM@", 0, 0);
        ((MainMIDlet) phone.midlet).confirmSend();
        phone.waitForText("Message will be sent in 2 parts.");
        MainMIDlet.currentMessage = new Message2("1", new String(text) + " CWM@", 0, 0);
        ((MainMIDlet) phone.midlet).confirmSend();
        phone.waitForText("Message will be sent in 3 parts.");
    }
}
