/*
 * Stand-in for the messaging server, which is not part of this project. It keeps its topics and
 * messages in memory, serves any number of clients at once, and speaks the wire format of
 * msg.client.AbstractClient: one line per message, UTF-8, fields separated by tabs.
 *
 * Run it with: java stubs/MessageServer.java [port]   (the port defaults to 4444)
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MessageServer {

    private record Post(String user, String text) { }

    private record Topic(String title, String description, List<Post> posts) { }

    /** A client's connection; all state is guarded by the server's lock, which orders the lines sent. */
    private static final class Connection {
        final PrintWriter out;
        String username = null;
        int selectedTopic = -1;

        Connection(Socket socket) throws IOException {
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        void send(Object... fields) {
            StringBuilder line = new StringBuilder();
            for (Object field : fields) {
                line.append(line.length() == 0 ? "" : "\t").append(field.toString().replaceAll("[\t\r\n]", " "));
            }
            out.println(line);
        }
    }

    private final List<Topic> topics = new ArrayList<>();
    private final List<Connection> clients = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Message server listening on port " + server.getLocalPort());
            MessageServer state = new MessageServer();
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> state.serve(socket)).start();
            }
        }
    }

    private void serve(Socket socket) {
        Connection client = null;
        try (socket) {
            client = new Connection(socket);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] fields = line.split("\t", -1);
                try {
                    synchronized (this) {
                        handle(client, fields);
                    }
                } catch (RuntimeException e) {
                    System.out.println("bad message: " + line + " (" + e + ")");
                }
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        } finally {
            synchronized (this) {
                clients.remove(client);
            }
        }
    }

    private void handle(Connection client, String[] fields) {
        switch (fields[0]) {
            case "LOGIN" -> {
                client.username = fields[1];
                clients.add(client);
                for (int id = 0; id < topics.size(); id++) {
                    client.send("TOPIC", id, topics.get(id).title(), topics.get(id).description());
                    client.send("COUNT", id, topics.get(id).posts().size());
                }
            }
            case "TOPIC" -> {
                int id = topics.size();
                Topic topic = new Topic(fields[1], "started by " + client.username, new ArrayList<>());
                topics.add(topic);
                for (Connection c : clients) {
                    c.send("TOPIC", id, topic.title(), topic.description());
                    c.send("COUNT", id, 0);
                }
            }
            case "SELECT" -> {
                int id = Integer.parseInt(fields[1]);
                client.selectedTopic = id;
                List<Post> posts = topics.get(id).posts();
                for (int index = 0; index < posts.size(); index++) {
                    client.send("TEXT", id, index, posts.get(index).user(), posts.get(index).text());
                }
            }
            case "POST" -> {
                int id = Integer.parseInt(fields[1]);
                List<Post> posts = topics.get(id).posts();
                posts.add(new Post(client.username, fields[2]));
                for (Connection c : clients) {
                    c.send("COUNT", id, posts.size());
                    if (c.selectedTopic == id) {
                        c.send("TEXT", id, posts.size() - 1, client.username, fields[2]);
                    }
                }
            }
            default -> System.out.println("unknown message: " + String.join(" ", fields));
        }
    }
}
