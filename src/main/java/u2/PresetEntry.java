package u2;

import java.util.ArrayList;

/**
 * One tutorial: its tempo, the pads it leaves out, and per step the indexes of the pads to hit.
 */
public class PresetEntry {
    private int bpm;
    private ArrayList<Integer> disabledPads;
    /**
     * Each inner list is one step. [0, 3] hits pads 0 and 3 together.
     */
    private ArrayList<ArrayList<Integer>> sequences;

    public int getBpm() {
        return bpm;
    }

    public ArrayList<Integer> getDisabledPads() {
        return disabledPads;
    }

    public ArrayList<ArrayList<Integer>> getSequences() {
        return sequences;
    }
}
