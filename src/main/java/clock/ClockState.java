package clock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import clock.io.ClockInput;

/**
 * The person's input, queued by the view (whose event thread never waits) until the clock
 * program takes it.
 */
public class ClockState implements ClockInput {

    private final BlockingQueue<UserInput> inputs = new LinkedBlockingQueue<>();

    public void submitInput(UserInput input) {
        // The queue is unbounded, so add never blocks the view's event thread.
        inputs.add(input);
    }

    @Override
    public UserInput awaitInput() throws InterruptedException {
        // Blocks until an input is queued; inputs come out in the order they were submitted.
        return inputs.take();
    }
}
