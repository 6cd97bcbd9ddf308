package msg.client;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A client of the messaging server. It connects and reads on a thread of its own, and hands what
 * the server sends to the callbacks, from that thread.
 *
 * The wire format: one line per message, UTF-8, fields separated by tabs. The client sends
 * LOGIN name, TOPIC title, SELECT topic and POST topic text; the server sends
 * TOPIC id title description, COUNT topic count and TEXT topic index user text.
 */
public abstract class AbstractClient {
	/** Host and port of the server, read when the client starts. */
	private static final String HOST_KEY = "se.lth.cs.msg.host", PORT_KEY = "se.lth.cs.msg.port";
	public static final int DEFAULT_PORT = 4444;

	public final String username;
	/** The topic whose texts are handed on; -1 before any topic is selected. */
	private volatile int selectedTopic = -1;
	/** The index of the selected topic's next text to hand on; with selectedTopic, changed under this lock. */
	private int nextIndex = 0;
	/** Null until connected; senders wait for it, and drop what they send once the connection failed. */
	private PrintWriter out = null;
	private boolean failed = false;

	protected AbstractClient(String username) {
		this.username = username;
	}

	/** Connects and reads on a thread of its own; returns at once. */
	public void start() {
		// The thread is named after the user.
		new Thread(this::run, "client " + username).start();
	}

	private void run() {
		String host = System.getProperty(HOST_KEY, "localhost");
		// The host and port properties are read each time the client starts.
		try (Socket socket = new Socket(host, Integer.getInteger(PORT_KEY, DEFAULT_PORT))) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// out is set under the lock, and notifyAll wakes senders waiting for it.
			synchronized (this) {
				// Autoflush: each println reaches the server at once.
				out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				notifyAll();
			}
			// LOGIN is the first line sent, before any line is read.
			send("LOGIN", username);
			for (String line; (line = in.readLine()) != null; ) {
				// The -1 limit keeps trailing empty fields: "TOPIC\t3\tTitle\t" gives four fields,
				// the last one "".
				receive(line.split("\t", -1));
			}
			// End of stream becomes an exception, so onDisconnected always gets a cause.
			throw new EOFException("the server closed the connection");
		} catch (Throwable cause) {
			synchronized (this) {
				// Senders waiting for a connection stop waiting and drop what they send.
				failed = true;
				notifyAll();
			}
			onDisconnected(cause);
		}
	}

	private void receive(String[] fields) {
		switch (fields[0]) {
			case "TOPIC":
				onNewTopic(Integer.parseInt(fields[1]), fields[2], fields[3]);
				break;
			case "COUNT":
				onNewMessageCount(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
				break;
			case "TEXT":
				int topicId = Integer.parseInt(fields[1]), index = Integer.parseInt(fields[2]);
				// Texts of a topic left behind, or of an earlier replay of the selected one, may still
				// be on their way: only the next index of the selected topic is handed on.
				synchronized (this) {
					if (topicId == selectedTopic && index == nextIndex) {
						nextIndex++;
						// Called while holding the client's lock, so send and selectTopic on other
						// threads wait until it returns.
						onNewMessageText(topicId, index, fields[3], fields[4]);
					}
				}
				break;
			default:
				System.err.println("unknown message from server: " + String.join(" ", fields));
		}
	}

	private synchronized void send(Object... fields) {
		try {
			while (out == null && !failed) {
				// wait releases the lock, so the reader thread can publish out.
				wait();
			}
		} catch (InterruptedException e) {
			// When interrupted, the message is dropped and the interrupt is kept.
			Thread.currentThread().interrupt();
			return;
		}
		if (out != null) {
			StringBuilder line = new StringBuilder();
			for (Object field : fields) {
				// tabs and line breaks separate fields and messages
				line.append(line.length() == 0 ? "" : "\t").append(field.toString().replaceAll("[\t\r\n]", " "));
			}
			out.println(line);
		}
	}

	/** Posts a message to the selected topic. */
	public void postMessage(String message) {
		send("POST", selectedTopic, message);
	}

	public void createTopic(String title) {
		send("TOPIC", title);
	}

	/** Selects a topic: its texts are replayed from index 0, then new ones follow. */
	public synchronized void selectTopic(int topicId) {
		// Holding the lock makes the reset atomic with the check in receive; send takes the same
		// lock again.
		selectedTopic = topicId;
		nextIndex = 0;
		// SELECT goes out after the reset, so every text of the new replay meets the new state.
		send("SELECT", topicId);
	}

	/** Topic ids come 0, 1, 2... each before any count or text for it. */
	protected abstract void onNewTopic(int topicId, String title, String description);

	/** A text of the selected topic. */
	protected abstract void onNewMessageText(int topicId, int index, String user, String message);

	/** The number of messages of a topic; it never drops. */
	protected abstract void onNewMessageCount(int topicId, int nbrMessages);

	/** The connection failed or was lost: reports the cause and ends the program. */
	protected void onDisconnected(Throwable cause) {
		System.err.println("Disconnected from the server: " + cause);
		// This ends the whole program; a subclass that overrides this method can keep it running.
		System.exit(1);
	}
}
