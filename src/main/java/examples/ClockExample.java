package examples;

import java.time.LocalTime;

import clock.AlarmClockEmulator;
import clock.io.ClockInput;
import clock.io.ClockInput.UserInput;
import clock.io.ClockOutput;

/**
 * A user's alarm clock program: one thread keeps the time, shows it each second and sounds the
 * alarm when its time comes while it is on; another applies what the person sets.
 */
public class ClockExample {

    /**
     * A day is 86400 seconds; the alarm lasts 20 beats, one per tick.
     */
    private static final int DAY = 24 * 60 * 60, ALARM_BEATS = 20;

    // the clock's state, guarded by the class's monitor
    private static int time = LocalTime.now().toSecondOfDay(), alarmTime = 0, beatsLeft = 0;
    private static boolean alarmOn = false;

    public static void main(String[] args) throws InterruptedException {
        AlarmClockEmulator emulator = new AlarmClockEmulator();
        ClockInput in = emulator.getInput();
        ClockOutput out = emulator.getOutput();

        Thread ticker = new Thread(() -> {
            // deadlines follow a fixed origin, so the clock does not drift
            long next = System.currentTimeMillis();
            while (true) {
                int now;
                boolean beat;
                synchronized (ClockExample.class) {
                    now = time;
                    // The alarm starts only on the exact second, and again each day while it stays
                    // on.
                    if (alarmOn && now == alarmTime) {
                        beatsLeft = ALARM_BEATS;
                    }
                    beat = beatsLeft > 0;
                    if (beat) {
                        beatsLeft--;
                    }
                    // Wraps at midnight: 86399 is followed by 0.
                    time = (time + 1) % DAY;
                }
                // Shown outside the lock, using the copy taken under it; 3725 shows as 1:02:05.
                out.displayTime(now / 3600, now / 60 % 60, now % 60);
                if (beat) {
                    out.alarm();
                }
                // Each deadline is one second after the last one, not after now.
                next += 1000;
                try {
                    // A tick that is already late sleeps 0 ms, so the clock catches up.
                    Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        ticker.start();

        while (true) {
            UserInput input = in.awaitInput();
            // Computed outside the lock, since the input is local: 1:02:05 gives 3725.
            int seconds = input.hours() * 3600 + input.minutes() * 60 + input.seconds();
            synchronized (ClockExample.class) {
                switch (input.choice()) {
                    // The new time is shown on the next tick.
                    case SET_TIME -> time = seconds;
                    case SET_ALARM -> alarmTime = seconds;
                    case TOGGLE_ALARM -> {
                        alarmOn = !alarmOn;
                        // Toggling either way silences an alarm that is sounding.
                        beatsLeft = 0;
                        out.setAlarmIndicator(alarmOn);
                    }
                }
            }
        }
    }
}
