package msg.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client against the server stand-in in stubs/, started here as its README says. */
class AbstractClientTest {

    private static Process server;

    @BeforeAll
    static void startServer() throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "stubs/MessageServer.java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull(line, "the server did not start");
        System.setProperty("se.lth.cs.msg.port", line.substring(line.lastIndexOf(' ') + 1));
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /** Records what it is handed, one line per callback. */
    private static class Recorder extends AbstractClient {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        Recorder(String username) {
            super(username);
            start();
        }

        @Override protected void onNewTopic(int topicId, String title, String description) {
            events.add("topic " + topicId + " " + title);
        }

        @Override protected void onNewMessageText(int topicId, int index, String user, String message) {
            events.add("text " + topicId + " " + index + " " + user + ": " + message);
        }

        @Override protected void onNewMessageCount(int topicId, int count) {
            events.add("count " + topicId + " " + count);
        }

        @Override protected void onDisconnected(Throwable cause) {
            events.add(cause);
        }

        /** The next event that starts with the given prefix, skipping others. */
        Object next(String prefix) throws InterruptedException {
            for (Object event; (event = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (event.toString().startsWith(prefix)) {
                    return event;
                }
            }
            return "nothing starting with " + prefix;
        }
    }

    @Test
    void topicsAndPostsReachEveryClientAndSelectingReplays() throws InterruptedException {
        Recorder alice = new Recorder("alice"), bob = new Recorder("bob");
        alice.createTopic("lunch");
        assertEquals("topic 0 lunch", alice.next("topic"));
        assertEquals("topic 0 lunch", bob.next("topic"));
        alice.selectTopic(0);
        bob.selectTopic(0);
        alice.postMessage("pizza?");
        assertEquals("text 0 0 alice: pizza?", alice.next("text"));
        assertEquals("text 0 0 alice: pizza?", bob.next("text"));
        bob.postMessage("sushi");
        assertEquals("text 0 1 bob: sushi", alice.next("text"));
        assertEquals("text 0 1 bob: sushi", bob.next("text"));
        // a client that logs in later gets the topic with its count, and the texts on selecting it
        Recorder carol = new Recorder("carol");
        assertEquals("topic 0 lunch", carol.next("topic"));
        assertEquals("count 0 2", carol.next("count"));
        carol.selectTopic(0);
        assertEquals("text 0 0 alice: pizza?", carol.next("text"));
        assertEquals("text 0 1 bob: sushi", carol.next("text"));
    }

    @Test
    void aFailureToConnectReachesOnDisconnected() throws Exception {
        String port = System.getProperty("se.lth.cs.msg.port");
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("se.lth.cs.msg.port", Integer.toString(unused.getLocalPort()));
        }
        try {
            Object event = new Recorder("dave").events.poll(5, TimeUnit.SECONDS);
            assertTrue(event instanceof ConnectException, "" + event);
        } finally {
            System.setProperty("se.lth.cs.msg.port", port);
        }
    }
}
