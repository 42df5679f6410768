/*
 * Shows the stored pads theme as one of two radio buttons and writes each change straight back to
 * the default shared preferences under "pads_theme".
 */
package fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dravenex.dubstepdrumpadsguru.R;

/**
 * Menu page 4: the pads theme ("default" or "light") that the pad screen reads.
 */
public class SettingsFragment extends Fragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        RadioGroup themes = view.findViewById(R.id.radio_group_pads_theme);
        // Any stored value other than "light", a missing one included, selects the default button.
        themes.check(prefs.getString("pads_theme", "default").equals("light")
                ? R.id.radio_pads_theme_light : R.id.radio_pads_theme_default);
        // The listener is attached after check, so setting the starting choice does not write the
        // preference back.
        themes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the light button stores "default"; apply writes to
                // disk in the background, and the new value can be read back from these
                // preferences at once.
                prefs.edit().putString("pads_theme", checkedId == R.id.radio_pads_theme_light ? "light" : "default").apply();
            }
        });
        return view;
    }
}
