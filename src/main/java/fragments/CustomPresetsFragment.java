/*
 * Inflates a page whose single button starts MainActivity with the boolean extra "custom_preset"
 * set to true. That flag is the only thing that sets this launch apart from a plain start of the
 * activity.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dravenex.dubstepdrumpadsguru.R;
import com.dravenex.dubstepdrumpadsguru.main.MainActivity;

/**
 * Menu page 2: opens the pad screen with blank pads to fill with samples.
 */
public class CustomPresetsFragment extends Fragment {

    /**
     * No arguments bundle is set, so the fragment carries no state through recreation.
     */
    public static CustomPresetsFragment newInstance() {
        return new CustomPresetsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_presets, container, false);
        view.findViewById(R.id.button_custom_preset_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is read when the click happens, not when the view is built.
                startActivity(new Intent(getContext(), MainActivity.class).putExtra("custom_preset", true));
            }
        });
        return view;
    }
}
