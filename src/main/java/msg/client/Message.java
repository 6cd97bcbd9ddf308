package msg.client;

/** One message of a topic: its author and its text. */
public class Message {
	public final String user;
	public final String message;

	/**
	 * Neither argument is checked: a null user or message is stored as given.
	 */
	public Message(String user, String message) {
		this.user = user;
		this.message = message;
	}
}
