/*
 * Times one sharpening attempt in game ticks. start records the tick, remaining counts down from
 * 30, and update cancels on invalid input or runs the attempt once no ticks remain.
 */
package com.elneren.megacore.upgrade;

public final class SharpeningProcess {
    public static final int DURATION_TICKS = 30;
    private boolean running;
    private long startedAt;

    public boolean running() { return running; }

    public boolean start(long gameTime) {
        if (running) return false;
        startedAt = gameTime;
        running = true;
        return true;
    }

    public int remaining(long gameTime) {
        return running ? DURATION_TICKS - Math.clamp(gameTime - startedAt, 0, DURATION_TICKS) : 0;
    }

    public void cancel() { running = false; }

    public void update(long gameTime, boolean valid, Runnable attempt) {
        if (!running) return;
        if (!valid) {
            cancel();
            return;
        }
        if (remaining(gameTime) > 0) return;
        // Stopping before the attempt runs means any code the attempt calls sees running as false.
        cancel();
        attempt.run();
    }
}
