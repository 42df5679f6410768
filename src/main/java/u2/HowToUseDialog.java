/*
 * Inflates the how-to-use layout. Only the close button stores "tutorials_how_to_use" as "done" in
 * the default shared preferences before dismissing, so leaving the dialog any other way, such as
 * with back, records nothing.
 */
package u2;

import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravenex.dubstepdrumpadsguru.R;

/**
 * Explains the tutorial screen; closing it stores that it was seen.
 */
public class HowToUseDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_tutorial_how_to_use, container, false);
        view.findViewById(R.id.button_tutorial_how_to_use_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes in the background, so the dialog closes without waiting for the
                // write.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("tutorials_how_to_use", "done").apply();
                dismiss();
            }
        });
        return view;
    }
}
