/*
 * Runs a MetronomeTask on a scheduled thread pool at a fixed rate taken from bpm. Each start
 * builds a fresh pool, and stop resets the task's beat and shuts that pool down.
 */
package com.dravenex.dubstepdrumpadsguru.tutorials;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Metronome {

    public int bpm;
    private MetronomeTask task;
    private boolean running;
    private ScheduledThreadPoolExecutor executor;

    public Metronome(int bpm, MetronomeTask.StepListener listener, int stepCount) {
        running = false;
        this.bpm = bpm;
        task = new MetronomeTask(listener, stepCount);
        executor = new ScheduledThreadPoolExecutor(8);
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        // Four steps per beat with integer division, e.g. 100 bpm gives 60000/100 = 600, then
        // 600/4 = 150 ms per step.
        int intervalMs = 60000 / bpm / 4;
        executor = new ScheduledThreadPoolExecutor(8);
        executor.scheduleAtFixedRate(task, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        running = false;
        task.reset();
        executor.shutdownNow();
    }
}
