package clock.io;

/** What the person sets on the clock, handed to the clock program one input at a time. */
public interface ClockInput {

    /** Waits for the person's next input. */
    UserInput awaitInput() throws InterruptedException;

    /** One input: the choice made, and the hours, minutes and seconds entered with it. */
    record UserInput(Choice choice, int hours, int minutes, int seconds) {

        /**
         * ClockDisplay makes one button per constant, in declaration order; any constant but the
         * first two is labelled "Alarm on/off".
         */
        public enum Choice { SET_TIME, SET_ALARM, TOGGLE_ALARM }
    }
}
