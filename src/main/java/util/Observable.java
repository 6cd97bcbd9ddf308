package util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Holds state change listeners. Each listener watches a value and is handed the value when it is
 * registered and then whenever runStateChangeListeners() finds it changed.
 */
public class Observable {

    private final List<Listener<?>> listeners = new ArrayList<>();
    /** Listeners of one Observable run one thread at a time; the same thread may re-enter. */
    private final Object lock = new Object();

    /**
     * The consumer gets the current value at once, whatever it is; after that, it gets a value
     * only when it differs from the last one handed on.
     */
    public <T> void addOnStateChangeListener(Supplier<T> value, Consumer<T> consumer) {
        synchronized (lock) {
            Listener<T> listener = new Listener<>(value, consumer);
            listeners.add(listener);
            listener.update(true);
        }
    }

    /**
     * As addOnStateChangeListener, but the consumer runs on the Swing event thread. Values are
     * posted in the order they were read, so the last one posted is the one that stays.
     */
    public <T> void addSwingListener(Supplier<T> value, Consumer<T> consumer) {
        // The value is captured when it is read, so the Swing task gets that value even if the
        // supplier has moved on.
        addOnStateChangeListener(value, v -> SwingUtilities.invokeLater(() -> consumer.accept(v)));
    }

    /** Runs the action each time the condition turns true, and at once when it is true now. */
    public void when(BooleanSupplier condition, Runnable action) {
        // Fires when the condition goes from false to true, and at registration if it is true; a
        // condition that stays true does not fire again.
        addOnStateChangeListener(condition::getAsBoolean, isTrue -> {
            if (isTrue) {
                action.run();
            }
        });
    }

    /**
     * Consumers run while lock is held, so a consumer that waits for another thread notifying this
     * object would block for good.
     */
    public void runStateChangeListeners() {
        synchronized (lock) {
            // A listener may add listeners or notify again, so this walks a snapshot.
            for (Listener<?> listener : new ArrayList<>(listeners)) {
                listener.update(false);
            }
        }
    }

    private static class Listener<T> {
        private final Supplier<T> value;
        private final Consumer<T> consumer;
        private T last;

        Listener(Supplier<T> value, Consumer<T> consumer) {
            this.value = value;
            this.consumer = consumer;
        }

        void update(boolean always) {
            T current = value.get();
            // Objects.equals treats two nulls as equal, so a supplier that keeps returning null
            // notifies only at registration.
            if (always || !Objects.equals(current, last)) {
                // Recorded before the consumer runs, so a nested notify does not hand it on twice.
                last = current;
                consumer.accept(current);
            }
        }
    }
}
