/*
 * Lists the names of the files in the records folder at the moment the view is created. The list
 * only changes when the view is made again. A tap on any row opens Records without passing which
 * file was tapped.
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
import com.dravenex.dubstepdrumpadsguru.Records;
import com.dravenex.dubstepdrumpadsguru.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Menu page 1: the recordings; a tap opens the records screen.
 */
public class RecordsFragment extends Fragment {

    public static RecordsFragment newInstance() {
        return new RecordsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ArrayList<String> names = new ArrayList<>();
        // getRecordsFolderPath makes the folder when it is missing, and listFiles returns null
        // when the path cannot be listed; the loop treats null as an empty folder.
        File[] files = new File(AppUtils.getRecordsFolderPath(getContext())).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // Only bare names are shown, in the order listFiles returns, which Java does not
            // define.
            names.add(files[i].getName());
        }
        ListView list = view.findViewById(R.id.list_view_menu_page);
        list.setAdapter(new ArrayAdapter<>(getContext(), R.layout.custom_spinner_item, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // The tapped position is not passed, so every row opens the same screen.
                startActivity(new Intent(getContext(), Records.class));
            }
        });
        return view;
    }
}
