/*
 * Starts a message server as a separate JVM process, passing it port 0, and reads the port it
 * actually took from its first output line. Clients are pointed at that port through a system
 * property. A Recorder subclass queues each callback, and each test waits on these queues. Topics
 * and posts must reach every client, a late client gets counts and then texts on selecting, and
 * switching topics during a replay still delivers each text once. A refused connection must reach
 * onDisconnected.
 */
package msg.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The client against the server stand-in in stubs/, started here as its README says. */
// The first test expects a server with no topics yet, so it goes first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AbstractClientTest {

    private static Process server;

    @BeforeAll
    static void startServer() throws IOException {
        // Uses the running JVM's own launcher, which can run a single source file directly.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "stubs/MessageServer.java", "0").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, whose last space-separated word is taken
        // as the port; a null means the process ended first.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull(line, "the server did not start");
        // The client reads its port from this property, so it must be set before any Recorder is
        // built.
        System.setProperty("se.lth.cs.msg.port", line.substring(line.lastIndexOf(' ') + 1));
    }

    @AfterAll
    static void stopServer() {
        // Ends the server process so it does not outlive the test run.
        server.destroy();
    }

    /** Records what it is handed, one line per callback. */
    private static class Recorder extends AbstractClient {
        /**
         * Typed Object because data callbacks add strings, while onDisconnected adds the Throwable
         * itself.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        Recorder(String username) {
            super(username);
            // start runs in the constructor body, after the events field is initialized, so
            // callbacks always find the queue.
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
            // Each poll waits up to 5 s, and non-matching events are discarded. If nothing arrives
            // for 5 s, a descriptive string is returned, so assertEquals prints it instead of
            // blocking.
            for (Object event; (event = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (event.toString().startsWith(prefix)) {
                    return event;
                }
            }
            return "nothing starting with " + prefix;
        }
    }

    @Test
    @Order(1)
    void topicsAndPostsReachEveryClientAndSelectingReplays() throws InterruptedException {
        // On a server with no topics the new topic gets id 0 and its texts get indexes 0 and 1,
        // which the expected strings rely on.
        Recorder alice = new Recorder("alice"), bob = new Recorder("bob");
        alice.createTopic("lunch");
        // The creator is told of its own topic, just as bob is.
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
    @Order(2)
    void switchingBackDuringAReplayHandsOnEachTextOnceInOrder() throws InterruptedException {
        // Topic 0 exists from the first test, so these two topics become ids 1 and 2.
        Recorder erin = new Recorder("erin");
        erin.createTopic("many");
        erin.createTopic("few");
        // The prefix "topic 2" skips the announcements of topics 0 and 1.
        assertEquals("topic 2 few", erin.next("topic 2"));
        erin.selectTopic(1);
        for (int i = 0; i < 2000; i++) {
            erin.postMessage("m" + i);
        }
        // Every event is skipped until the count for topic 1 reaches 2000, so all posts are stored
        // before frank logs in.
        assertEquals("count 1 2000", erin.next("count 1 2000"));
        Recorder frank = new Recorder("frank");
        // frank has received topic 2's count of 0 before he selects anything.
        assertEquals("count 2 0", frank.next("count 2"));
        // Selecting 1, then 2, then 1 again while up to 2000 texts replay must give neither
        // duplicates nor gaps.
        frank.selectTopic(1);
        frank.selectTopic(2);
        frank.selectTopic(1);
        for (int i = 0; i < 2000; i++) {
            assertEquals("text 1 " + i + " erin: m" + i, frank.next("text"));
        }
        // Nothing more may arrive within a second after the 2000th text.
        assertNull(frank.events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void aFailureToConnectReachesOnDisconnected() throws Exception {
        // Saved here and restored in finally, so later tests still reach the server.
        String port = System.getProperty("se.lth.cs.msg.port");
        // Binding port 0 and closing at once yields a port on which nothing listens.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("se.lth.cs.msg.port", Integer.toString(unused.getLocalPort()));
        }
        try {
            // The first event must be the connection failure, queued as the Throwable handed to
            // onDisconnected.
            Object event = new Recorder("dave").events.poll(5, TimeUnit.SECONDS);
            assertTrue(event instanceof ConnectException, "" + event);
        } finally {
            System.setProperty("se.lth.cs.msg.port", port);
        }
    }
}
