package util;

import java.util.concurrent.ThreadLocalRandom;

/** A fixed set of elements to pick from at random. */
public class RandomSet<T> {

    private final T[] elements;

    @SafeVarargs
    public RandomSet(T... elements) {
        this.elements = elements.clone();
    }

    /** A uniformly random element; safe from many threads. */
    public T pick() {
        return elements[ThreadLocalRandom.current().nextInt(elements.length)];
    }
}
