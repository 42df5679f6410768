/*
 * A square pad button that plays its sound through a PadTutorialListener on touch down and
 * switches between a normal and a pressed background drawable. Preview mode makes the pad ignore
 * touches. Learn mode also reports the touch to the listener 150 ms later. While a tutorial runs,
 * touch down does not show the pressed drawable. The sound, stream and choke-group fields are
 * filled in by the listener's owner.
 */
package com.dravenex.dubstepdrumpadsguru.tutorials;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.dravenex.dubstepdrumpadsguru.R;

public class PadTutorial extends Button {

    PadTutorialListener listener;

    /**
     * soundId comes from SoundPool.load; streamId is the stream last started for this pad, kept so
     * the pad can be stopped before it is replayed.
     */
    int soundId;
    int streamId;
    // path of the loaded sound file
    String soundPath;
    /**
     * Drawable resource ids chosen by setPadDrawables; they stay 0 until it runs.
     */
    int normalDrawable;
    int pressedDrawable;

    boolean previewMode;
    boolean learnMode;
    boolean tutorialRunning;

    /**
     * -1 means the pad belongs to no choke group.
     */
    Integer chokeGroup = -1;

    public PadTutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showNormal() {
        setBackgroundResource(normalDrawable);
    }

    public void showPressed() {
        setBackgroundResource(pressedDrawable);
    }

    public int getPadStreamID() {
        return streamId;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Keeps the pad square: the height is set to the measured width, and the height spec is
        // ignored.
        setMeasuredDimension(width, width);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so only the action code is compared.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Disabled pads and pads in preview mode neither play nor change their look.
                if (isEnabled() && !previewMode) {
                    listener.playPadSound(streamId, this);
                    if (learnMode) {
                        // The learn touch reaches the listener on the UI thread 150 ms after the
                        // sound is started.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPadLearnTouch(PadTutorial.this);
                            }
                        }, 150);
                    }
                    if(!tutorialRunning)
                    showPressed();

                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing or cancelling always restores the normal drawable, even while a
                // tutorial runs.
                if (isEnabled() && !previewMode) showNormal();
                break;
        }
        // Returning the superclass result keeps Button's own click and press handling.
        return super.onTouchEvent(event);
    }

    // Briefly shows the pressed drawable, then restores the normal one
    public void flash() {
        showPressed();
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                showNormal();
            }
        }, 200);
    }

    public void setPadTutorialListener(PadTutorialListener listener) {
        this.listener = listener;
    }

    public void setLearnMode(boolean learnMode) {
        this.learnMode = learnMode;
    }

    /**
     * Each named color sets both drawables; the empty name gives the same custom drawable for both
     * states. Any other name keeps the previous ids, which are 0 on the first call.
     */
    public void setPadDrawables(String colorName) {
        switch (colorName) {
            case "orange":
                normalDrawable = R.drawable.orange_normal;
                pressedDrawable = R.drawable.orange_pressed;
                break;
            case "pink":
                normalDrawable = R.drawable.pink_normal;
                pressedDrawable = R.drawable.pink_pressed;
                break;
            case "green":
                normalDrawable = R.drawable.green_normal;
                pressedDrawable = R.drawable.green_pressed;
                break;
            case "blue":
                normalDrawable = R.drawable.blue_normal;
                pressedDrawable = R.drawable.blue_pressed;
                break;
            case "":
                normalDrawable = R.drawable.custom_pad;
                pressedDrawable = R.drawable.custom_pad;
                break;
        }
        setBackgroundResource(normalDrawable);
    }

    public void setPadStreamID(int streamId) {
        this.streamId = streamId;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public void setTutorialRunning(boolean tutorialRunning) {
        this.tutorialRunning = tutorialRunning;
    }

    public interface PadTutorialListener {
        void playPadSound(int streamID, PadTutorial pad);

        void onPadLearnTouch(PadTutorial pad);
    }
}
