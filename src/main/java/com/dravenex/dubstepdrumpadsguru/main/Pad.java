/*
 * A square Button that acts as one drum pad. Touches go to MainActivity's playPad and stopPad,
 * while the pad keeps its own play mode, pitch, step pattern and colour drawables. In settings
 * mode a touch goes to handleTouchZone instead, which splits the face into quarter bands to change
 * pitch or switch between tap and hold. Each press of a locked pad flips it between its pattern
 * and an alternate pattern, and the background drawable shows which one is active. The pad also
 * holds a PadPlayback, which resetPlayback clears and TrackRecorder reads when it logs an event.
 */
package com.dravenex.dubstepdrumpadsguru.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.dravenex.dubstepdrumpadsguru.R;

import java.util.Arrays;

import playback.PadPlayback;

public class Pad extends Button {

	/**
	 * Built in init before padName can be assigned, so it starts with a null name, and
	 * resetPlayback copies the current padName in. TrackRecorder reads its end time when logging
	 * an event and sets it when the event ends.
	 */
	PadPlayback playback;
	boolean locked;
	String mode;
	private Rect bounds;
	MainActivity activity;
	/**
	 * The 32 step values the pattern editor works on. switchToAlternatePattern points this field
	 * at alternatePattern, so setPatternStep and getPadPattern act on whichever array is current.
	 */
	byte[] pattern = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						  	  	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
						  	  	0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * After a swap this refers to the very array pattern held before, not a copy, so
	 * restorePattern brings back that exact array with any edits made to it.
	 */
	byte[] savedPattern = new byte[32];
	byte[] alternatePattern = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
									  	 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
									  	 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Rate factor handed to each recorded event. It starts at 1.0 and moves in 0.1 steps, while
	 * pitchStep counts those steps for the label, from -5 at minPitch to +10 at maxPitch.
	 */
	float pitch;
	float maxPitch = 2.0f;
	float minPitch = 0.5f;
	int pitchStep = 0;
	Integer cachedIndex = -1; 
	int normalDrawable;
	int pressedDrawable;
	int pauseDrawable;
	int loopedDrawable;
	boolean patternSwapped = false;
	int sampleId;
	String padName;
	boolean padMustBeCutInRecording = false;
	int index;
	
	public Pad(Context context) {
		super(context);
		locked = false;
		init(context);
	}
	
	public Pad(Context context, AttributeSet attrs) {
		super(context, attrs);
		locked = false;
		init(context);
	}

	private void init(Context context) {
		// The context must be the MainActivity. Any other context throws ClassCastException here,
		// and every touch handler relies on this reference.
		activity = (MainActivity)context;
		mode = "tap";
		pitch = 1.0f;
		playback = new PadPlayback(padName, 0, 0, 1.0f);
	}
	
	public void setPatternStep(int index, byte value) {
		pattern[index] = value;
	}
	
	/**
	 * Splits the face into quarters of its width, which equals its height because of onMeasure.
	 * The screen offset is added to both sides of each test, so it cancels and the tests use
	 * view-local coordinates. For a 200 px pad the edges are 50 and 150: a touch at (20, 100)
	 * lowers pitch, (180, 100) raises it, (100, 20) picks tap and (100, 180) picks hold. Corners
	 * and the centre change nothing, but the label is still redrawn.
	 */
	void handleTouchZone(MotionEvent event) {
		int location[] = new int[2];
		this.getLocationOnScreen(location);
		// The quarter edges use integer division, so a 203 px pad gets edges at 50 and 150 rather
		// than 50.75 and 152.25.
		int padSize = this.getWidth();
		// Pitch reduce
		if (Math.round(event.getX()) + location[0] > location[0] && Math.round(event.getX()) + location[0] < location[0] + padSize/4 &&
				Math.round(event.getY()) + location[1] > location[1] + padSize/4 && Math.round(event.getY()) + location[1] < location[1] + (padSize/4 * 3)){
			// Pitch moves in tenths within minPitch and maxPitch. The bounds are compared in whole
			// tenths, because repeated float steps drift slightly.
			if (Math.round(pitch * 10) > Math.round(minPitch * 10)) {
				pitch -= 0.1f;
				pitchStep--;
			}
		}
		// Pitch increase
		else if (Math.round(event.getX()) + location[0] < location[0] + padSize && Math.round(event.getX()) + location[0] > location[0] + (padSize/4 * 3) && 
				Math.round(event.getY()) + location[1] > location[1] + padSize/4 && Math.round(event.getY()) + location[1] < location[1] + (padSize/4 * 3)) {
			if (Math.round(pitch * 10) < Math.round(maxPitch * 10)) {
				pitch += 0.1f;
				pitchStep++;
			}
		} 
		// Mode tap
		else if (Math.round(event.getX()) + location[0] > location[0] + padSize/4 && Math.round(event.getX()) + location[0] < location[0] + (padSize/4 * 3) &&
				Math.round(event.getY()) + location[1] < location[1] + padSize/4) {
			mode = "tap";
		}
		//Mode hold
		else if (Math.round(event.getX()) + location[0] > location[0] + padSize/4 && Math.round(event.getX()) + location[0] < location[0] + (padSize/4 * 3) &&
				Math.round(event.getY()) + location[1] > location[1] + (padSize/4 * 3)) {
			mode = "hold";
		}
		
		// The mode goes on the first line and the signed step count below it, for example "hold"
		// over "-3".
		setText(mode + "\n" + pitchStep);
	}

	/**
	 * An end time of 0 is what mixSample treats as an open event, playing its whole sample.
	 */
	public void resetPlayback() {
		playback.setPadName(padName);
		playback.setStartTime(0);
		playback.setEndTime(0);
		setPadMustBeCutInRecording(false);
	}

	/**
	 * Both arrays are cleared using pattern's length, so savedPattern must hold at least as many
	 * steps. While the pad is swapped, pattern is alternatePattern, so that array is the one
	 * emptied.
	 */
	void clearPattern() {
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 0;
			savedPattern[i] = 0;
		}
		this.setBackgroundResource(normalDrawable);
	}

	public void showLoopedBackground(){
		this.setBackgroundResource(loopedDrawable);
	}
	
	/**
	 * Used when a locked pad is pressed outside settings mode, and shows the pause drawable until
	 * restorePattern undoes it.
	 */
	void switchToAlternatePattern() {
		this.setBackgroundResource(pauseDrawable);
		savedPattern = pattern;
		pattern = alternatePattern;
		patternSwapped = true;
	}
	
	public byte[] getPadPattern() {
		return pattern;
	}
	
	public float getPadPitch() {
		return pitch;
	}
	
	public int getPadSampleID() {
		return sampleId;
	}

	/**
	 * Points pattern back at the array kept by the last swap and shows the looped drawable.
	 */
	void restorePattern() {
		this.setBackgroundResource(loopedDrawable);
		pattern = savedPattern;
		patternSwapped = false;
	}

	public void showNormal(){
		this.setBackgroundResource(normalDrawable);
	}

	// An empty color selects the custom pad drawable; unknown colors or themes keep the current drawables
	public void setPadColor(String color, String theme) {
		if (theme.equals("light")) {
			switch (color) {
				// In the light theme only pink has light pressed, looped and pause drawables; orange,
				// blue and green use the default theme's.
				case "orange":
					normalDrawable = R.drawable.orange_normal;
					pressedDrawable = R.drawable.orange_pressed;
					loopedDrawable = R.drawable.orange_looped;
					pauseDrawable = R.drawable.orange_looped_pause;
					break;
				case "":
					normalDrawable = R.drawable.custom_pad;
					pressedDrawable = R.drawable.custom_pad;
					loopedDrawable = R.drawable.custom_pad;
					pauseDrawable = R.drawable.custom_pad;
					break;
				case "blue":
					normalDrawable = R.drawable.blue_normal;
					pressedDrawable = R.drawable.blue_pressed;
					loopedDrawable = R.drawable.blue_looped;
					pauseDrawable = R.drawable.blue_looped_pause;
					break;
				case "pink":
					normalDrawable = R.drawable.pink_normal;
					pressedDrawable = R.drawable.pink_light_pressed;
					loopedDrawable = R.drawable.pink_light_looped;
					pauseDrawable = R.drawable.pink_light_looped_pause;
					break;
				case "green":
					normalDrawable = R.drawable.green_normal;
					pressedDrawable = R.drawable.green_pressed;
					loopedDrawable = R.drawable.green_looped;
					pauseDrawable = R.drawable.green_looped_pause;
					break;
			}
		} else if (theme.equals("default")) {
			// In the default theme each colour uses its own pressed, looped and pause set.
			switch (color) {
				case "orange":
					normalDrawable = R.drawable.orange_normal;
					pressedDrawable = R.drawable.orange_pressed;
					loopedDrawable = R.drawable.orange_looped;
					pauseDrawable = R.drawable.orange_looped_pause;
					break;
				case "":
					normalDrawable = R.drawable.custom_pad;
					pressedDrawable = R.drawable.custom_pad;
					loopedDrawable = R.drawable.custom_pad;
					pauseDrawable = R.drawable.custom_pad;
					break;
				case "blue":
					normalDrawable = R.drawable.blue_normal;
					pressedDrawable = R.drawable.blue_pressed;
					loopedDrawable = R.drawable.blue_looped;
					pauseDrawable = R.drawable.blue_looped_pause;
					break;
				case "pink":
					normalDrawable = R.drawable.pink_normal;
					pressedDrawable = R.drawable.pink_pressed;
					loopedDrawable = R.drawable.pink_looped;
					pauseDrawable = R.drawable.pink_looped_pause;
					break;
				case "green":
					normalDrawable = R.drawable.green_normal;
					pressedDrawable = R.drawable.green_pressed;
					loopedDrawable = R.drawable.green_looped;
					pauseDrawable = R.drawable.green_looped_pause;
					break;
			}
		}
		// This also runs for an unknown colour or theme. If no valid colour was ever set,
		// normalDrawable is still 0, which removes the background.
		this.setBackgroundResource(normalDrawable);
	}

	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
		
	/**
	 * Height takes the width spec's size and the height spec is ignored, so the pad stays square
	 * as handleTouchZone assumes.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int padSize = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(padSize, padSize);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Wall-clock time is used, the same clock as TrackRecorder's recordStart, so event offsets
		// line up.
		long eventTime = System.currentTimeMillis();
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: 
				if (activity.patternSelectMode) {
					if (!patternSwapped) {
						// The index is this pad's position in activity.pads, or -1 if it is not in
						// that array.
						activity.selectedPadIndex = Arrays.asList(activity.pads).indexOf(this);
					} else {
						// A swapped pad is restored first, so the editor opens on its own pattern
						// rather than the alternate one.
						restorePattern();
						activity.selectedPadIndex = Arrays.asList(activity.pads).indexOf(this);
					}
					activity.openPatternEditor();
				} else if (locked == true){
					// In settings mode an unswapped locked pad edits its zones instead of flipping
					// patterns.
					if (!patternSwapped) {
						if (!activity.padSettingsMode) {
							switchToAlternatePattern();
						} else {
							handleTouchZone(event);
						}
					} else {
						restorePattern();
					}
				}
				else {
					// In tap mode a press first stops the pad so it restarts from the beginning.
					// In hold mode it is stopped on release instead.
					if (!mode.equals("hold"))
						activity.stopPad(this, eventTime);
					if (activity.padSettingsMode) {
						handleTouchZone(event);
					} else if (!locked) {
						this.setBackgroundResource(pressedDrawable);
					}
					
					bounds = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
					activity.playPad(this, eventTime);
				}
				break;
			
			case MotionEvent.ACTION_UP: 
				// Locked pads ignore release, so their looped or pause drawable stays in place.
				if (locked == false) {
					if (!activity.padSettingsMode) {
						this.setBackgroundResource(normalDrawable);;
					}
					if (mode.equals("hold")) 
						activity.stopPad(this, eventTime);
				}
				break;
			
			// A second finger going down restarts this pad even when it is locked or in
			// pattern-select mode.
			case MotionEvent.ACTION_POINTER_DOWN: 
				activity.stopPad(this, eventTime);
				activity.playPad(this, eventTime);
				break;
		}
		return super.onTouchEvent(event);
	}

	public void setPadMustBeCutInRecording(boolean mustBeCut) {
		this.padMustBeCutInRecording = mustBeCut;
	}

	public boolean isPadMustBeCutInRecording(){
		return padMustBeCutInRecording;
	}
}
