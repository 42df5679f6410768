/*
 * Lists audio recordings saved in a "Dubstep Drum Pads Guru" folder on external storage and lets
 * the user play, delete or share them. onCreate reads the folder's file names into fileNameList
 * and gives them to a RecyclerView adapter, with this activity listening for row clicks, deletes
 * and shares. Tapping a row loads that file into the single MediaPlayer, starts it and opens a
 * dialog with play/pause, a seek bar and cancel. The dialog, the seek-bar touch handler and
 * updateSeekBar share isPaused and pausedPosition, which let a paused recording resume from where
 * it stopped or from where the bar was dragged. The seek bar counts in milliseconds, because its
 * maximum is set to the player's duration.
 */
package com.dravenex.dubstepdrumpadsguru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravenex.dubstepdrumpadsguru.adapters.FileListAdapter;
import com.dravenex.dubstepdrumpadsguru.adapters.FileSwipeCallback;
import com.dravenex.dubstepdrumpadsguru.menu.MenuActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class Records extends Activity implements FileListAdapter.FileActionListener {

    File files[];
    String fileNames[];
    /**
     * Given to the adapter; onItemClick reads it by adapter position, so the order of the two must
     * match.
     */
    ArrayList<String> fileNameList = new ArrayList<>();
    Button backButton;
    /**
     * Replaced each time a dialog is built; the completion listener updates whichever button is
     * current.
     */
    private Button playButton;
    private SeekBar seekBar;
    private RecyclerView recyclerView;
    private MediaPlayer mediaPlayer;
    private String currentFileName;
    private Dialog dialog;
    private final Handler handler = new Handler();
    /**
     * Resume position in milliseconds; it counts only while isPaused is true.
     */
    private int pausedPosition;
    private boolean isPaused;

    /**
     * While paused, the dragged position is saved for the next play press; while playing, the
     * player seeks at once; otherwise the touch only moves the bar.
     */
    private void handleSeekBarTouch(View view) {
        SeekBar sb = (SeekBar) view;
        if (isPaused) {
            pausedPosition = sb.getProgress();
        } else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(sb.getProgress());
            }
        }
    }

    private void showListenDialog(String fileName) {
        AlertDialog.Builder dialogBuilder;
        // if is ginger bread
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
            dialogBuilder = new AlertDialog.Builder(Records.this);
        } else {
            dialogBuilder = new AlertDialog.Builder(Records.this, AlertDialog.THEME_HOLO_DARK);
        }
        LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_listen_recorded, null);
        dialogBuilder.setView(dialogLayout);
        TextView fileNameText = dialogLayout.findViewById(R.id.textViewDialogListenRecordedFileName);
        playButton = dialogLayout.findViewById(R.id.buttonDialogListenRecordedPlay);
        Button cancelButton = dialogLayout.findViewById(R.id.buttonDialogListenRecordedCancel);
        seekBar = dialogLayout.findViewById(R.id.seekBarDialogListenRecorded);
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The bar takes the touch first, so its progress is the touched one.
                v.onTouchEvent(event);
                handleSeekBarTouch(v);
                return true;
            }
        });

        fileNameText.setText(fileName);
        // onItemClick starts playback before calling this, so normally the bar's maximum becomes
        // the duration here; if playback didn't start, the maximum keeps its default.
        if (mediaPlayer.isPlaying()) {
            playButton.setBackgroundResource(R.drawable.listen_recorded_pause);
            seekBar.setMax(mediaPlayer.getDuration());
        } else
            playButton.setBackgroundResource(R.drawable.listen_recorded_play);
        dialog = dialogBuilder.create();
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mediaPlayer.isPlaying()) {
                    if (isPaused) {
                        // The saved position may come from the pause itself or from a later drag
                        // on the bar.
                        mediaPlayer.seekTo(pausedPosition);
                        mediaPlayer.start();
                        playButton.setBackgroundResource(R.drawable.listen_recorded_pause);
                        updateSeekBar();
                        isPaused = false;
                    } else {
                        // Not playing and not paused means playback finished or was stopped, so
                        // the file is loaded again from its start with a blocking prepare.
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(Environment.getExternalStorageDirectory() + "/Dubstep Drum Pads Guru/" + currentFileName);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            playButton.setBackgroundResource(R.drawable.listen_recorded_pause);
                            updateSeekBar();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    mediaPlayer.pause();
                    // Saved so that the next play press resumes here.
                    pausedPosition = mediaPlayer.getCurrentPosition();
                    isPaused = true;
                    playButton.setBackgroundResource(R.drawable.listen_recorded_play);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Cancel and a back-press cancel both stop and reset the player, so the next row
                // tap starts from a fresh state.
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (Records.this.dialog != null && Records.this.dialog.isShowing()) {
                    Records.this.dialog.dismiss();
                }
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationLeftToRight;
        dialog.show();
        // Polling starts right away, so the bar shows the current position as soon as the dialog
        // appears.
        updateSeekBar();
        // Set after show so that the dialog window spans the full screen width.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    }

    void initViews() {
        backButton = findViewById(R.id.records_back);
        recyclerView = findViewById(R.id.recordsRecyclerView);
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public void deleteFile(int position, String fileName) {
        File currentFile;
        currentFile = new File(Environment.getExternalStorageDirectory() + "/Dubstep Drum Pads Guru/" + fileName);
        try {
            // delete() returns false rather than throwing, so the failure is turned into an
            // exception to reach the error toast.
            if (!currentFile.delete()) {
                throw new IOException(fileName);
            }
            Toast.makeText(this, fileName + " " + getString(R.string.records_file_deleted), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Cannot delete file/ " + fileName, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        currentFileName = fileNameList.get(position);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(Environment.getExternalStorageDirectory() + "/Dubstep Drum Pads Guru/" + currentFileName);
            mediaPlayer.prepare();
            mediaPlayer.start();
            isPaused = false;
            // On completion only the dialog button flips back to play; isPaused stays false, so
            // the next press reloads the file.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    playButton.setBackgroundResource(R.drawable.listen_recorded_play);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The dialog opens even when loading fails; the exception is only printed.
        showListenDialog(currentFileName);
    }

    /**
     * Posts itself every 100 ms while playing. Once playback has stopped, it calls pause, sets the
     * bar one last time and posts nothing more, which ends the loop.
     */
    public void updateSeekBar() {
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
        if (mediaPlayer.isPlaying()) {
            Runnable nextUpdate = new Runnable() {
                @Override
                public void run() {
                    updateSeekBar();
                }
            };
            handler.postDelayed(nextUpdate, 100);
        } else {
            mediaPlayer.pause();
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
        }
    }

    @Override
    public void shareFile(int position, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory() + "/Dubstep Drum Pads Guru/" + fileName);

        // The authority is the package name plus ".provider"; getUriForFile succeeds only if a
        // FileProvider with that authority is declared in the manifest.
        Uri uri = FileProvider.getUriForFile(Records.this, getApplicationContext().getPackageName() + ".provider", file);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.records_share)));
    }

    public void backToMainMenu(View view) {
        startActivity(new Intent(this, MenuActivity.class));
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MenuActivity.class);
        // NEW_TASK together with CLEAR_TASK discards this task, so going back from the menu can't
        // return here; super isn't called.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_records);
        initViews();
        try {
            // listFiles returns null when the folder doesn't exist; reading its length then
            // throws, the catch below takes it, and the list gets no adapter.
            files = new File(Environment.getExternalStorageDirectory() + "/Dubstep Drum Pads Guru").listFiles();
            // An empty folder likewise leaves the list without an adapter.
            if (files.length > 0) {
                fileNames = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    fileNames[i] = files[i].getName();
                }

                fileNameList.addAll(Arrays.asList(fileNames));

                recyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerView.setLayoutManager(layoutManager);
                FileListAdapter fileListAdapter = new FileListAdapter(fileNameList);
                recyclerView.setAdapter(fileListAdapter);
                fileListAdapter.setListener(this);
                // Row swipes go through FileSwipeCallback, which works on the same adapter.
                FileSwipeCallback swipeCallback = new FileSwipeCallback(fileListAdapter);
                ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
                itemTouchHelper.attachToRecyclerView(recyclerView);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending updateSeekBar runs are removed before the player is released.
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        super.onDestroy();
    }

}
