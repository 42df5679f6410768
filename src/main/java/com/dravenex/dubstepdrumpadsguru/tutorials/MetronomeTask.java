package com.dravenex.dubstepdrumpadsguru.tutorials;

import android.app.Activity;

/**
 * Fires once per step and walks the beat through 0 to stepCount-1, then wraps to 0.
 */
public class MetronomeTask implements Runnable {

    public volatile int beat = 0;
    private StepListener listener;
    private int stepCount;

    public MetronomeTask(StepListener listener, int stepCount) {
        this.listener = listener;
        this.stepCount = stepCount;
    }

    private void notifyStep() {
        // The step is taken when it is posted, so later beats cannot shift or skip it; a reset
        // (the metronome stopping) drops the steps still queued.
        final int step = beat;
        ((Activity) listener).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (step != -1 && beat != -1) listener.onStep(step);
            }
        });
    }

    public void reset() {
        beat = -1;
    }

    public void run() {
        int current = beat;
        int max = stepCount - 1;
        notifyStep();
        // One write moves to the next beat, so the UI thread never sees a passing -1. For
        // example, with 4 steps the beats run 0,1,2,3,0.
        beat = current == max ? 0 : current + 1;
    }

    public interface StepListener {
        void onStep(int step);
    }
}
