package util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Drops everything written to it. The first write leaves one notice on the stream it was given,
 * which is never closed.
 */
public class InhibitedOutputStream extends OutputStream {

    private final OutputStream out;
    private boolean noticeGiven = false;

    public InhibitedOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // Only the first byte ever written leaves the notice; every byte, that one included, is
        // dropped.
        if (!noticeGiven) {
            noticeGiven = true;
            // Autoflush shows the notice at once; the wrapper is not closed, so out stays open.
            PrintStream notice = new PrintStream(out, true);
            notice.println("(output to System.out is suppressed)");
        }
    }
}
