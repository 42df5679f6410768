package u2;

import android.content.Context;

import com.dravenex.dubstepdrumpadsguru.util.AppUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import tutorial.TutorialVersion;

/**
 * Reads the basic or the preset tutorials: the copy that ConfigSyncTask saved, else the bundled one.
 */
public class PresetCatalog {

    public ArrayList<PresetEntry> load(Context context, boolean basicMode) {
        String name = basicMode ? "basic_tutorials.json" : "preset_tutorials.json";
        try {
            // Gson returns null for empty text. That throws below and is caught, like a read or
            // parse error.
            TutorialVersion tutorials = new Gson().fromJson(AppUtils.readDataFile(context, name), TutorialVersion.class);
            // A copy is returned, so callers may change it. A file without "tutorials" throws and
            // gives an empty list.
            return new ArrayList<>(tutorials.getTutorials());
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
