/*
 * Shows one radio button per map mode, checks the one the host activity reports as current, and
 * passes each tap and the close button on to that activity, which must implement
 * MapModeFragmentDelegate. The fragment keeps no mode of its own: what is checked reflects the
 * delegate when the view is created.
 */
package com.gallato.androidlib.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.gallato.androidlib.R;

/**
 * Lets the user pick how the map shows an orienteering race: normally, as a mass start, or as a
 * speed or leg analysis. The host activity is the delegate.
 */
public class MapModeFragment extends Fragment {

    public enum Mode {
        NORMAL, MASS_START, SPEED_ANALYSIS, LEG_ANALYSIS
    }

    public interface MapModeFragmentDelegate {
        Mode getMode(MapModeFragment fragment);

        void onModeSelected(MapModeFragment fragment, Mode mode);

        void requestDismiss(MapModeFragment fragment);
    }

    /**
     * Indexed by Mode.ordinal(), so the order must match the enum's and each new mode needs its
     * button here.
     */
    private static final int[] MODE_BUTTONS = {R.id.mode_normal, R.id.mode_mass_start, R.id.mode_speed_analysis, R.id.mode_leg_analysis};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_mode_fragment, container, false);
        MapModeFragmentDelegate delegate = (MapModeFragmentDelegate) getActivity();
        Mode current = delegate.getMode(this);
        for (Mode mode : Mode.values()) {
            RadioButton button = view.findViewById(MODE_BUTTONS[mode.ordinal()]);
            button.setChecked(mode == current);
            button.setOnClickListener(v -> delegate.onModeSelected(this, mode));
        }
        view.findViewById(R.id.mode_close).setOnClickListener(v -> delegate.requestDismiss(this));
        return view;
    }
}
