package train.model;

/** A piece of track that one train at a time may occupy. */
public interface Segment {

    /** Occupies this segment; it takes a while and can be interrupted. */
    void enter() throws InterruptedException;

    /** Frees this segment. */
    void exit();
}
