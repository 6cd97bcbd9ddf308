/*
 * Checks that loading CachedScalableImage, whose loading starts a rendering thread, does not keep
 * the JVM alive. The test runs this class's main in a fresh headless JVM with the same classpath
 * and requires that process to exit within 30 seconds.
 */
package util.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CachedScalableImageTest {

    /** A program that loads the class, which starts its rendering thread, and returns. */
    public static void main(String[] args) throws ClassNotFoundException {
        Class.forName(CachedScalableImage.class.getName());
    }

    @Test
    void theRenderingThreadLetsTheProcessEnd() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), CachedScalableImageTest.class.getName())
                .inheritIO().start();
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        // The kill runs whether or not the wait succeeded, so a child that hangs cannot outlive
        // the test.
        process.destroyForcibly();
        assertTrue(ended, "the process still runs");
    }
}
