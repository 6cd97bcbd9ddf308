package network;

public class Sniffer {

    /** One entry of SnifferData's table: its two strings, kept as they are. */
    public static class Message {
        public final String first, second;

        /**
         * Both strings are stored as given, null included; nothing is checked.
         */
        public Message(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }
}
