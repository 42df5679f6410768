package playback;

/**
 * One press of a pad: the pad's sound, when it started and ended (0 while it still sounds) and the
 * pitch it played at.
 */
public class PadPlayback {
    private String padName;
    private long startTime;
    /**
     * 0 while the pad still sounds, and set once the press ends.
     */
    private long endTime;
    /**
     * Pitch has no setter and is fixed when the press is recorded.
     */
    private float pitch;

    public PadPlayback(String padName, long startTime, long endTime, float pitch) {
        this.padName = padName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.pitch = pitch;
    }

    public String getPadName() {
        return padName;
    }

    public void setPadName(String padName) {
        this.padName = padName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public float getPitch() {
        return pitch;
    }
}
