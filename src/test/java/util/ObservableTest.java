/*
 * Checks Observable's delivery rules. A state listener gets the current value when added and later
 * only when the value changes, with null counted as a value. when runs its action on a true
 * condition at once and then on each false-to-true edge. A run nested inside a listener hands
 * nothing on twice.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ObservableTest {

    /**
     * A field, so the lambdas read its current value on every run.
     */
    private String value = "a";

    @Test
    void listenersSeeTheValueAtOnceThenEachChange() {
        Observable observable = new Observable();
        List<String> seen = new ArrayList<>();
        observable.addOnStateChangeListener(() -> value, seen::add);
        // "a" was already delivered on adding, so this run hands on nothing.
        observable.runStateChangeListeners();
        value = null;
        observable.runStateChangeListeners();
        // A second run with null unchanged is not delivered.
        observable.runStateChangeListeners();
        value = "b";
        observable.runStateChangeListeners();
        assertEquals(java.util.Arrays.asList("a", null, "b"), seen);
    }

    @Test
    void whenRunsOnEachFalseToTrueEdge() {
        Observable observable = new Observable();
        AtomicInteger count = new AtomicInteger();
        value = "on";
        observable.when(() -> "on".equals(value), count::incrementAndGet);
        // The condition holds when registered, so the action runs at once.
        assertEquals(1, count.get());
        observable.runStateChangeListeners();
        value = "off";
        observable.runStateChangeListeners();
        value = "on";
        observable.runStateChangeListeners();
        observable.runStateChangeListeners();
        // on to off to on is one more edge, and the repeated run at on adds none, so the total is
        // 2.
        assertEquals(2, count.get());
    }

    @Test
    void aNestedNotifyHandsEachValueOnOnce() {
        Observable observable = new Observable();
        List<String> seen = new ArrayList<>();
        observable.addOnStateChangeListener(() -> value, v -> {
            seen.add(v);
            // The nested run finds "b" already delivered, so it hands on nothing and the recursion
            // stops.
            observable.runStateChangeListeners();
        });
        value = "b";
        observable.runStateChangeListeners();
        assertEquals(List.of("a", "b"), seen);
    }
}
