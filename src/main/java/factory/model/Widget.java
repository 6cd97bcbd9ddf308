package factory.model;

/**
 * The kinds of widget that the factory makes. FactoryView lists them in this order, and the first
 * one is the kind that the statistics and the benchmark count.
 */
public enum Widget {
    BLUE_MARBLE, GREEN_BLOB, GOLDEN_EGG
}
