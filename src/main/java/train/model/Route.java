package train.model;

/** A train's route: a loop of segments, walked one segment at a time. */
public interface Route {

    /** The next segment along the route, from the thread that drives the train. */
    Segment next();
}
