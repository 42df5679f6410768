package com.dravenex.dubstepdrumpadsguru.tutorials;

import android.app.Activity;

/**
 * Fires once per step and walks the beat through 0 to stepCount-1, then wraps to 0.
 */
public class MetronomeTask implements Runnable {

    public int beat = -1;
    private StepListener listener;
    private int stepCount;

    public MetronomeTask(StepListener listener, int stepCount) {
        this.listener = listener;
        this.stepCount = stepCount;
    }

    private void notifyStep() {
        ((Activity) listener).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The beat is read when the UI thread runs this, not when the step was posted, so
                // a reset in between can shift or skip a step.
                if (beat != -1) listener.onStep(beat);
            }
        });
    }

    public void reset() {
        beat = 0;
    }

    public void run() {
        int current = beat;
        int max = stepCount - 1;
        notifyStep();
        // Setting -1 here, followed by the increment, makes the next beat 0. For example, with 4
        // steps the beats run 0,1,2,3,0.
        if (current == max) beat = -1;
        beat++;
    }

    public interface StepListener {
        void onStep(int id);
    }
}
