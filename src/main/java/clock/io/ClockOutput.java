package clock.io;

/** What an alarm clock program shows: the time, whether the alarm is on, and the alarm itself. */
public interface ClockOutput {

    /** Shows the given time as hh:mm:ss. */
    void displayTime(int hours, int minutes, int seconds);

    /** Lights or dims the alarm indicator. */
    void setAlarmIndicator(boolean on);

    /** One beat of the alarm signal. */
    void alarm();
}
