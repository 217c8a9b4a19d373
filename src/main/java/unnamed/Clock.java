package unnamed;

/**
 * A pausable clock. A clock without a parent follows the system time; a child clock
 * takes its parent's time, and advances by it only while it runs. Times are in
 * milliseconds and move on only when tick is called.
 */
final class Clock {
    private final Clock parent;
    private boolean running;
    private int time;
    private long last;

    Clock(Clock parent) {
        this.parent = parent;
        // A root clock runs from the start; a child waits for start.
        running = parent == null;
        last = source();
    }

    // The system time, for the frame loop and the load budget.
    static long currentTime() {
        return System.currentTimeMillis();
    }

    private long source() {
        return parent == null ? currentTime() : parent.time;
    }

    // Adds the time that passed in the source since the last tick, while running.
    void tick() {
        long now = source();
        if (running) {
            // The difference is cast to int, so time holds about 24 days of running before it
            // overflows.
            time += (int) (now - last);
        }
        last = now;
    }

    int getTime() {
        return time;
    }

    void start() {
        if (!running) {
            // Resetting last drops the time that passed while stopped, so that time is never
            // counted.
            last = source();
            running = true;
        }
    }

    void pause() {
        // Ticks first so the time up to the pause is kept.
        tick();
        running = false;
    }

    // Halts the clock and sets it back to 0.
    void stop() {
        // last is not reset here. start resets it, so the next run counts from then.
        running = false;
        time = 0;
    }
}
