import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * SMS background handler. Sends and receives SMS from/to the given port.
 */
public final class SmsHandler implements MessageListener, Runnable {
	/**
	 * FIFO queue of outgoing messages.
	 */
	private final Vector queue = new Vector();

	/**
	 * MIDlet to notify about incoming/outgoing state changes.
	 */
	private static MainMIDlet midlet;

	/**
	 * SMS incoming / outgoing connection handle.
	 */
	private static MessageConnection connection;

	/**
	 * SMS incoming / outgoing connection port.
	 */
	private static String port = null;

	/**
	 * The number of incoming message notifications not processed yet.
	 */
	private volatile int pendingNotifications = 0;

	/**
	 * Set to true to stop the handler thread.
	 */
	private volatile boolean stopped = false;

	/**
	 * Initialize the SMS connection with a target midlet.
	 */
	public final void start(final MainMIDlet caller,
			final String smsPort) {
		// These fields are static, so the most recent start() call replaces the midlet and port
		// that every instance uses.
		midlet = caller;
		port = smsPort;
		// The handler thread is started only if the port opened. Otherwise enqueued messages are
		// never sent.
		if (openConnection()) { // connection ok
			final Thread handler = new Thread(this);
			handler.start();
		}
	}

	/**
	 * SMS message queue handler.
	 */
	public final void run() {
		while (!stopped) {
			// Wait to be notified by enqueue() or notifyIncomingMessage().
			synchronized (this) {
				// Both counts are checked under the same lock that enqueue() and
				// notifyIncomingMessage() take to notify, so a wake-up sent before wait() is not
				// lost.
				if (queue.size() == 0 && pendingNotifications == 0) {
					try {
						wait();
					} catch (final InterruptedException ex) {
						// Nothing to do.
					}
				}
			}

			// In case of stop() being called, get out right away.
			if (stopped) {
				break;
			}

			// Send all outgoing messages.
			while (queue.size() > 0) {
				try {
					Message2 msg = (Message2) queue.firstElement();
					sendMessage(msg);
					// The message is removed only after sendMessage(), which reports either
					// success or failure to the midlet, so a failed message is dropped and not
					// retried.
					queue.removeElementAt(0);
				} catch (final ArrayIndexOutOfBoundsException ex) {
				}
			}

			// Receive all incoming messages.
			while (pendingNotifications > 0) {
				// Each notification triggers exactly one receive() call, even if that call fails.
				receiveMessage();
				synchronized (this) {
					// This decrement is locked because notifyIncomingMessage() increments from the
					// messaging system's thread.
					--pendingNotifications;
				}
			}
		}
	}

	/**
	 * Queue an outgoing SMS for sending.
	 *
	 * @param msg
	 *            the message object to enqueue
	 */
	public final void enqueue(Message2 msg) {
		final String addr = msg.sender;
		int p1, p2 = 0;

		// Need to expand multiple addresses into multiple messages.
		if ((p1 = addr.indexOf(";")) < 0) {
			// Single address. Just queue it.
			queue.addElement(msg);
		} else {
			// Multiple addresses. Split into multiple messages.
			final Vector parts = new Vector();
			// A list like "a;b" gives "a", then p2=2 and indexOf returns -1, so the loop ends and
			// "b" is added below. A trailing ";" adds no empty part.
			for (; p1 > 0 && p2 < addr.length(); p1 = addr.indexOf(";", p2)) {
				parts.addElement(addr.substring(p2, p1).trim());
				p2 = p1 + 1;
			}
			if (p2 < addr.length()) {
				parts.addElement(addr.substring(p2, addr.length()).trim());
			}
			final String content = msg.getFullText();
			for (int i = 0; i < parts.size(); ++i) {
				final String address = (String) parts.elementAt(i);
				final Message2 out = new Message2(address, content,
						msg.type, msg.recordId);
				// Every copy keeps the original record id, type and folder, so the midlet gets one
				// sent or failed callback per address under that id.
				out.active = msg.active;
				queue.addElement(out);
			}
		}

		synchronized (this) {
			notify();
		}
	}

	/**
	 * Check whether a number starts with one of the prefixes sent via 867.
	 *
	 * @param fromnumber
	 *            the phone number to check
	 * @return 1 if the number has one of these prefixes, else 0.
	 */
	private static int classifyNumber(final String fromnumber) {
		String homeops = fromnumber;

		// "062" is tested before "0" so that "0628151234" becomes "8151234" (result 1) rather than
		// "628151234".
		if (fromnumber.startsWith("062")) {
			homeops = fromnumber.substring(3);
		} else if (fromnumber.startsWith("62")) {
			homeops = fromnumber.substring(2);
		} else if (fromnumber.startsWith("0")) {
			homeops = fromnumber.substring(1);
		}

		if (homeops.startsWith("815")) {
			return 1;
		}
		if (homeops.startsWith("816")) {
			return 1;
		}
		if (homeops.startsWith("858")) {
			return 1;
		}
		if (homeops.startsWith("855")) {
			return 1;
		}
		if (homeops.startsWith("856")) {
			return 1;
		}
		if (homeops.startsWith("857")) {
			return 1;
		}
		return 0;
	}

	/**
	 * Send out a single message.
	 *
	 * @param msg
	 *            the message object to send out
	 */
	private void sendMessage(final Message2 msg) {
		try {
			final TextMessage textmessage = (TextMessage) connection
					.newMessage(MessageConnection.TEXT_MESSAGE);
			final String outgoingaddr = msg.sender;
			// In type 0 the payload becomes "C <address> <text>" and the destination depends on
			// classifyNumber(). All other types send the bare text to 868.
			if (msg.type == 0) {
				// Prepend the receiver to the SMS content.
				textmessage.setPayloadText("C " + outgoingaddr + " "
						+ msg.getFullText());
				if (classifyNumber(outgoingaddr) > 0) {
					textmessage.setAddress("sms://867");
				} else {
					// All other numbers go to 869.
					textmessage.setAddress("sms://869");
				}
			} else {
				textmessage.setAddress("sms://868");
				textmessage.setPayloadText(msg.getFullText());
			}
			connection.send(textmessage);
			midlet.onOutgoingSent(msg);
		} catch (final SecurityException sex) {
			midlet.onOutgoingFailed(msg, "Security");
		} catch (final InterruptedIOException iioe) {
			midlet.onOutgoingFailed(msg, "Interrupted");
		} catch (final Exception ex) {
			midlet.onOutgoingFailed(msg, "Exception");
		}
	}

	/**
	 * Receive next message in queue (if any).
	 */
	private static void receiveMessage() {
		try {
			String fromaddress = "";
			String fromnumber = "";
			String text;

			final Message msg = connection.receive();
			if (msg instanceof TextMessage) {
				// Incoming SMS, proceed.
				final TextMessage incoming = (TextMessage) msg;
				text = incoming.getPayloadText();
				fromaddress = incoming.getAddress();
				int p = 0;

				if (fromaddress.startsWith("sms://")) {
					p = "sms://".length();
				}

				fromnumber = fromaddress.substring(p);
				if (fromnumber.startsWith("+")) {
					p += "+".length();
				}

				// Strip a trailing port, if any.
				fromnumber = fromaddress.substring(p);
				if (fromnumber.lastIndexOf(':') > 0) {
					fromnumber = fromnumber.substring(0,
							fromnumber.lastIndexOf(':'));
				}

			} else if (msg instanceof BinaryMessage) {
				// Incoming binary SMS, proceed.
				final BinaryMessage binmsg = (BinaryMessage) msg;
				final byte[] bytes = binmsg.getPayloadData();
				final StringBuffer buf = new StringBuffer();
				for (int i = 0; i < bytes.length; ++i) {
					// Each byte becomes one char from 0 to 255, with no charset decoding.
					buf.append((char) (bytes[i] & 0xFF));
				}
				text = buf.toString();
				fromaddress = binmsg.getAddress();

				int p = 0;

				if (fromaddress.startsWith("sms://")) {
					p = "sms://".length();
				}

				fromnumber = fromaddress.substring(p);
				if (fromnumber.startsWith("+")) {
					p += "+".length();
				}

				// Strip a trailing port, if any.
				fromnumber = fromaddress.substring(p);
				if (fromnumber.lastIndexOf(':') > 0) {
					fromnumber = fromnumber.substring(0,
							fromnumber.lastIndexOf(':'));
				}
			} else {
				// Any other message type is reported and dropped without reaching the
				// conversation.
				midlet.showNewMessageAlert(
						"Incoming error: Non-text message discarded");
				return;
			}

			// Insert into MIDlet's conversation.
			midlet.receiveMessage(fromnumber, text);

		} catch (final Exception ex) {
			// Receive errors become an alert. run() still counts the notification as handled.
			midlet.showNewMessageAlert(
					"Incoming error: " + ex.toString());
		}
	}

	/**
	 * Called by the messaging system when a message arrives.
	 *
	 * @param conn
	 *            not used.
	 */
	public final synchronized void notifyIncomingMessage(
			final MessageConnection conn) {
		// This runs on the messaging system's thread, so it only counts and wakes the handler. The
		// actual receive happens in run().
		++pendingNotifications;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * Open connection.
	 *
	 * @return true if connection could be opened, else false.
	 */
	private boolean openConnection() {
		try {
			connection = (MessageConnection) Connector
					.open("sms://:" + port);
			connection.setMessageListener(this);
		} catch (final Exception ex) {
			// A connection that opened but took no listener is closed, so its port is free again.
			try {
				connection.close();
			} catch (final Exception closeEx) {
			}
			connection = null;
		}

		return (connection != null);
	}

	/**
	 * Stop the thread.
	 */
	public final void stop() {
		// Close the connection.
		if (connection != null) {
			try {
				// The listener is cleared before close() so no notification arrives on a closed
				// connection.
				connection.setMessageListener(null);
				connection.close();
			} catch (final Exception ex) {
				// Ignore errors on close.
			}
			connection = null;
		}

		// Stop the SMS listener thread.
		stopped = true;
		synchronized (this) {
			// This wakes a waiting run(), which then sees stopped and exits before touching the
			// queue.
			notify();
		}
	}
}
