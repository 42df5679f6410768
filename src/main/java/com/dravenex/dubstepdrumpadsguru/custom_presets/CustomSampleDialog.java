/*
 * Lets the user browse sample folders under the app's external files directory, preview a sample,
 * pick a pad colour and return the choice to the host activity. onCreateView first calls
 * initialize, which sets the root path, the folder names and the MediaPlayer; it then fills the
 * list view and sets up the colour spinner. The list view switches between the folder adapter and
 * a file adapter built for the opened folder. The shared mode field tells the item-click handler
 * which of the two is showing. A sample that plays records its name and path, which Open passes to
 * the host's SampleChosenListener; Cancel passes empty strings and the current colour.
 */
package com.dravenex.dubstepdrumpadsguru.custom_presets;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dravenex.dubstepdrumpadsguru.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import adapters.SampleListAdapter;

public class CustomSampleDialog extends DialogFragment implements View.OnClickListener {

    //buttons+spinner
    private Button openButton, cancelButton;
    private Spinner colorSpinner;

    //vars
    Context context;
    SampleListAdapter folderAdapter, fileAdapter;
    private MediaPlayer player;
    /**
     * Stays null until playSample gets a file to start, and Open will not close the dialog while
     * it is null.
     */
    String selectedPath;
    /**
     * Holds the lower-case colour name set by the spinner listener; it stays null until that
     * listener runs.
     */
    String selectedColor;
    String selectedName;

    /**
     * rootDir always ends with "/", while currentFolder is a bare folder name, not a path.
     */
    String rootDir, currentFolder;

    private  final  byte modeFolder = 0;
    private  final  byte modeFile = 1;
    /**
     * Decides whether a clicked list position indexes folderNames or fileNames.
     */
    byte mode = modeFolder;

    private String[] folderNames, fileNames;
    private String[] colorNames = new String[]{"PINK", "ORANGE", "GREEN", "BLUE"};

    //views
    private ListView listView;

    //Listener interface to receive sample names from this dialog
    public interface SampleChosenListener{
        /**
         * On cancel, samplePath and buttonName arrive as empty strings, so the host must check for
         * that as well as for a real path.
         */
        void onSampleChosen(String samplePath, String color, String buttonName);
    }

    //Listener instance
    SampleChosenListener listener;

    /**
     * The host Activity must implement SampleChosenListener to receive the chosen sample from this dialog
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try{
            // A host that does not implement the interface fails here, at attach time, instead of
            // later at the first click.
            listener = (SampleChosenListener)activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement SampleChosenListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View view) {
        if(view == cancelButton){
            // Cancel still reports the colour, with empty path and name, so the host always gets a
            // callback.
            listener.onSampleChosen("", selectedColor, "");
            this.dismiss();
        }

        if(view == openButton){
            // selectedPath is set only by playSample, so the user must preview a sample before
            // Open accepts it.
            if(selectedPath == null){
                Toast.makeText(context, getString(R.string.custom_preset_dialog_sample_path_is_null),
                        Toast.LENGTH_SHORT).show();
            } else {
                listener.onSampleChosen(selectedPath, selectedColor, selectedName);
                this.dismiss();
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Must run before the folder adapter is built, because folderNames is filled there.
        initialize();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_fragment_chose_custom_sample, container, false);

        //init button
        openButton = view.findViewById(R.id.buttonCustomPresetDialogOpen);
        cancelButton = view.findViewById(R.id.buttonCustomPresetDialogCancel);

        openButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        //init listView(sample explorer)
        listView = view.findViewById(R.id.listViewSampleExplorer);
        folderAdapter = new SampleListAdapter(context, modeFolder, folderNames);
        listView.setAdapter(folderAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mode == modeFolder){
                    // The folder adapter was built from folderNames, so a row position is a direct
                    // index into that array.
                    currentFolder = folderNames[position];
                    openFolder(currentFolder);
                } else {
                    // Row 0 is the back entry that openFolder puts in the list, so file rows line
                    // up with fileNames; for example, tapping row 2 plays fileNames[2], the second
                    // file.
                    if(position == 0){
                        showFolders();
                    } else {
                        view.setSelected(true);
                        playSample(position);
                    }
                }
            }
        });

        //show toast message if there is no any downloaded presets
        if(folderNames.length == 0){
            // Shown centred and long because the list is empty and the user would otherwise see
            // nothing.
            Toast toast = Toast.makeText(context, getString(R.string.custom_preset_not_have_downloaded_presets), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        //init spinner
        colorSpinner = view.findViewById(R.id.spinnerColorPicker);
        colorSpinner.setBackgroundColor(Color.parseColor("#db226a"));
        // Colours each drop-down row by its position, in the same order as colorNames, so each row
        // shows the colour it names.
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, colorNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View row = super.getDropDownView(position, convertView, parent);
                row.setPadding(0,0,0,0);
                if (position == 0) {
                    row.setBackgroundColor(Color.parseColor("#db226a"));
                }
                else if (position == 1) {
                    row.setBackgroundColor(Color.parseColor("#ff6b00"));

                }
                else if(position == 2){
                    row.setBackgroundColor(Color.parseColor("#aad62f"));

                }
                else if(position == 3){
                    row.setBackgroundColor(Color.parseColor("#12a2d4"));

                }
                return row;
            }

        };
        colorAdapter.setDropDownViewResource(R.layout.spinner_set_color_item);
        colorSpinner.setAdapter(colorAdapter);
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // Each position also repaints the closed spinner and stores a lower-case name,
                // even though colorNames are upper case.
                if(position == 0){
                    colorSpinner.setBackgroundColor(Color.parseColor("#db226a"));
                    selectedColor = "pink";
                }
                else if(position == 1){
                    colorSpinner.setBackgroundColor(Color.parseColor("#ff6b00"));
                    selectedColor = "orange";
                }
                else if(position == 2){
                    colorSpinner.setBackgroundColor(Color.parseColor("#aad62f"));
                    selectedColor = "green";
                }
                else if(position == 3){
                    colorSpinner.setBackgroundColor(Color.parseColor("#12a2d4"));
                    selectedColor = "blue";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection, the spinner falls back to the first colour, as position 0
                // does.
                colorSpinner.setBackgroundColor(Color.parseColor("#db226a"));
                selectedColor = "pink";
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Open, Cancel and a dismissal all end the preview.
        player.release();
    }

    /**
     * Reuses the adapter built in onCreateView, so going back does not rescan the root directory.
     */
    void showFolders(){
        mode = modeFolder;
        listView.setAdapter(folderAdapter);
        listView.invalidate();
    }

    /**
     * Keeps only subdirectories of the root and skips the customPresets and presetLogos folders;
     * loose files in the root never show up. The order is whatever listFiles returns.
     */
    void loadFolderNames(){
        File dir = new File(rootDir);
        File[] directories = dir.listFiles();
        ArrayList<String> names = new ArrayList<>();

        for(int i = 0; i < directories.length; i++){
            if(directories[i].isDirectory()){
                if(!directories[i].getName().equals("customPresets") &&
                   !directories[i].getName().equals("presetLogos"))
                    names.add(directories[i].getName());
            }
        }

        // Copies the list into the array that both the adapter and the click handler index.
        folderNames = new String[names.size()];
        for(int i = 0; i < names.size(); i++){
            folderNames[i] = names.get(i);
        }
    }

    /**
     * Lists every entry in the folder without filtering, after one back entry; for example, a
     * folder with 3 files gives a 4-element fileNames.
     */
    void openFolder(String folderName){
        mode = modeFile;
        File dir = new File(rootDir + "/" +folderName);
        File[] files = dir.listFiles();
        fileNames = new String[files.length + 1];

        fileNames[0] = getString(R.string.custom_preset_back_to_folder);

        for (int i = 0; i < files.length; i++){
            fileNames[i + 1] = files[i].getName();
        }


        fileAdapter = new SampleListAdapter(context, modeFile, fileNames);
        listView.setAdapter(fileAdapter);
        listView.invalidate();
    }

    /**
     * reset puts the player back in the idle state so it can take a new data source even while a
     * previous sample is playing. prepare blocks until the file is ready to play.
     */
    void playSample(int position){
        try {
            player.reset();
            player.setDataSource(rootDir + currentFolder + "/" + fileNames[position]);
            player.prepare();
            player.start();

            // The selection is recorded only after start succeeds, so a file that fails to open
            // leaves the previous choice in place.
            selectedName = fileNames[position];
            selectedPath = rootDir + currentFolder + "/" + fileNames[position];

        } catch (IOException e) {
            e.printStackTrace();
            // Tells the user that this file could not be played; the dialog stays in the same
            // folder.
            Toast.makeText(context, "Unable to open file", Toast.LENGTH_LONG).show();
        }
    }

    void initialize(){
        //get context
        context = getActivity();
        // The trailing slash lets playSample append currentFolder directly to build a sample path.
        rootDir = context.getExternalFilesDir(null).toString() + "/";

        loadFolderNames();

        //init player
        player = new MediaPlayer();
    }
}
