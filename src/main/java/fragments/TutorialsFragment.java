/*
 * Loads the basic tutorials through PresetCatalog, labels each row with its number from 1 and its
 * tempo, and opens TutorialActivity with the tapped row's position. Rows follow the loaded list's
 * order, so a position is also an index into the basic tutorial list.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.tutorials.TutorialActivity;

import java.util.ArrayList;

import u2.PresetCatalog;
import u2.PresetEntry;

/**
 * Menu page 3: the basic tutorials; a tap opens that tutorial.
 */
public class TutorialsFragment extends Fragment {

    public static TutorialsFragment newInstance() {
        return new TutorialsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // true picks basic_tutorials.json; when reading or parsing fails, load returns an empty
        // list and the page shows no rows.
        ArrayList<PresetEntry> tutorials = new PresetCatalog().load(getContext(), true);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < tutorials.size(); i++) {
            // For example, the first tutorial at 140 bpm formats tutorials_row with 1 and 140.
            names.add(getString(R.string.tutorials_row, i + 1, tutorials.get(i).getBpm()));
        }
        ListView list = view.findViewById(R.id.list_view_menu_page);
        list.setAdapter(new ArrayAdapter<>(getContext(), R.layout.custom_spinner_item, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Only the position goes with the intent, under "tutorial_basic_position".
                startActivity(new Intent(getContext(), TutorialActivity.class)
                        .putExtra("tutorial_basic_position", position));
            }
        });
        return view;
    }
}
