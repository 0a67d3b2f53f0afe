/*
 * Stand-in for the phone's SMS stack and the operator's network (not the project's code).
 * MicroEmulator opens "sms://..." through this class, which takes the place of the empty one of
 * the same name in microemu-jsr-120. It is backed by a spool folder, the system
 * property sms.spool (default target/sms):
 *  - send() appends "<address>\t<payload>" as one line to <spool>/outgoing.txt, and throws an
 *    IOException while a file <spool>/offline exists (no network);
 *  - each file in <spool>/incoming/ is one incoming SMS: first line the sender, the rest the text
 *    (a name ending in ".bin" arrives as a BinaryMessage). The listener is notified once a file;
 *    receive() returns the oldest and deletes it.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection, Runnable {

    private static final long POLL_MILLIS = 200;

    private File spool;
    private File incoming;
    private volatile MessageListener listener;
    private volatile boolean closed;
    private final Set<String> notified = new HashSet<String>();

    public javax.microedition.io.Connection open(String name) throws IOException {
        spool = new File(System.getProperty("sms.spool", "target/sms"));
        incoming = new File(spool, "incoming");
        if (!incoming.isDirectory() && !incoming.mkdirs()) {
            throw new IOException("cannot create " + incoming);
        }
        Thread poller = new Thread(this, "sms-spool");
        poller.setDaemon(true);
        poller.start();
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        // Any type other than binary gives a text message in this stub, whereas JSR 120 throws
        // IllegalArgumentException for an unknown type.
        Sms msg = BINARY_MESSAGE.equals(type) ? new Binary() : new Text();
        msg.setAddress(address);
        return msg;
    }

    public int numberOfSegments(Message msg) {
        // Counts one segment per 160 characters of any kind and every binary message as one, where
        // JSR 120 counts by encoding and returns 0 for a message that cannot be sent.
        return msg instanceof TextMessage ? (((TextMessage) msg).getPayloadText().length() + 159) / 160 : 1;
    }

    public void send(Message msg) throws IOException {
        if (new File(spool, "offline").exists()) {
            throw new IOException("no network");
        }
        String line = msg.getAddress() + "\t" + ((TextMessage) msg).getPayloadText() + "\n";
        OutputStream out = new FileOutputStream(new File(spool, "outgoing.txt"), true);
        try {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public Message receive() throws IOException {
        File file;
        while ((file = oldest()) == null) {
            if (closed) {
                throw new InterruptedIOException("connection closed");
            }
            pause();
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int eol = 0;
        while (eol < data.length && data[eol] != '\n') {
            eol++;
        }
        String sender = new String(data, 0, eol, StandardCharsets.UTF_8).trim();
        byte[] body = Arrays.copyOfRange(data, Math.min(eol + 1, data.length), data.length);
        Sms msg;
        if (file.getName().endsWith(".bin")) {
            Binary bin = new Binary();
            bin.setPayloadData(body);
            msg = bin;
        } else {
            Text text = new Text();
            text.setPayloadText(new String(body, StandardCharsets.UTF_8));
            msg = text;
        }
        msg.setAddress("sms://" + sender);
        msg.timestamp = new Date(file.lastModified());
        file.delete();
        synchronized (notified) {
            notified.remove(file.getName());
        }
        return msg;
    }

    public void setMessageListener(MessageListener l) {
        listener = l;
    }

    public void close() {
        // Only sets a flag that ends polling. Send still works afterwards, and receive still
        // returns waiting files, where JSR 120 throws IOException on a closed connection.
        closed = true;
    }

    /** Watches incoming/ and notifies the listener once for each new file. */
    public void run() {
        while (!closed) {
            File[] files = incoming.listFiles();
            MessageListener l = listener;
            if (files != null && l != null) {
                Arrays.sort(files, BY_AGE);
                for (int i = 0; i < files.length; i++) {
                    boolean isNew;
                    synchronized (notified) {
                        isNew = notified.add(files[i].getName());
                    }
                    if (isNew) {
                        l.notifyIncomingMessage(this);
                    }
                }
            }
            pause();
        }
    }

    private File oldest() {
        File[] files = incoming.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        Arrays.sort(files, BY_AGE);
        return files[0];
    }

    private static void pause() {
        try {
            Thread.sleep(POLL_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final Comparator<File> BY_AGE = new Comparator<File>() {
        public int compare(File a, File b) {
            int byTime = Long.compare(a.lastModified(), b.lastModified());
            return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
        }
    };

    private abstract static class Sms implements Message {
        private String address;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }

    private static final class Text extends Sms implements TextMessage {
        private String payload;

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }

    private static final class Binary extends Sms implements BinaryMessage {
        private byte[] payload;

        public byte[] getPayloadData() {
            return payload;
        }

        public void setPayloadData(byte[] data) {
            payload = data;
        }
    }
}
