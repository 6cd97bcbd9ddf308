package factory.model;

/**
 * The kinds of widget that the factory makes. FactoryView lists and counts them all in this order;
 * the benchmark's result line is shown only if at least one widget of the first kind has passed.
 */
public enum Widget {
    /**
     * BLUE_MARBLE must stay first, since the benchmark's result line depends on the first kind.
     */
    BLUE_MARBLE, GREEN_BLOB, GOLDEN_EGG
}
