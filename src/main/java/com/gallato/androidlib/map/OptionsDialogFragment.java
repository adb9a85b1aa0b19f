/*
 * Builds one of two dialogs from its arguments; any type other than 1 gives the class selection.
 * The speed dialog offers the values of playback_speed_values under their labels and sends the
 * chosen one to the host TracMapActivity's replayControlManager. The class dialog lists each class
 * of the loaded race, so App's event data must be set before it opens; on OK each choice is stored
 * both in the race preferences and as an attachment on the class.
 */
package com.gallato.androidlib.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.model.ClassSelectedAttachmentKey;
import com.gallato.model.lib.api.event.ICompetitorClass;

import java.util.ArrayList;
import java.util.List;

/**
 * The map screen's option dialogs. Argument "type" 1 picks the replay speed (starting at
 * "currentSpeed") for the screen's ReplaySpeedSetListener; type 2 picks the race's classes to
 * show, kept in the race's preferences (class id = shown) and on each class.
 */
public class OptionsDialogFragment extends DialogFragment {

    public interface ReplaySpeedSetListener {
        void onSetSpeed(int speed);
    }

    private static final int TYPE_REPLAY_SPEED = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments().getInt("type") == TYPE_REPLAY_SPEED) {
            return createReplaySpeedDialog();
        }
        return createClassSelectionDialog();
    }

    private Dialog createReplaySpeedDialog() {
        final int[] speeds = getResources().getIntArray(R.array.playback_speed_values);
        final String[] labels = getResources().getStringArray(R.array.playback_speed_labels);
        int currentSpeed = getArguments().getInt("currentSpeed", 1);
        // If currentSpeed matches no value the first entry stays checked; with duplicate values
        // the last match wins.
        int checked = 0;
        for (int i = 0; i < speeds.length; i++) {
            if (speeds[i] == currentSpeed) {
                checked = i;
            }
        }
        final ReplaySpeedSetListener listener = ((TracMapActivity) getActivity()).replayControlManager;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.map_replay_speed_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    listener.onSetSpeed(speeds[which]);
                    dialog.dismiss();
                })
                .create();
    }

    private Dialog createClassSelectionDialog() {
        final TracMapActivity activity = (TracMapActivity) getActivity();
        final SharedPreferences racePreferences = activity.getRacePreferences();
        final List<ICompetitorClass> classes = new ArrayList<>(App.getEventData().getCompetitorClassesMap().values());
        final String[] names = new String[classes.size()];
        final boolean[] shown = new boolean[classes.size()];
        for (int i = 0; i < classes.size(); i++) {
            names[i] = classes.get(i).getName();
            // A class with no stored choice counts as shown.
            shown[i] = racePreferences.getBoolean(classes.get(i).getId().toString(), true);
        }
        // Ticking only changes the local array, so Cancel leaves the preferences and the classes
        // as they were.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.map_select_classes_title)
                .setMultiChoiceItems(names, shown, (dialog, which, isChecked) -> shown[which] = isChecked)
                .setPositiveButton(R.string.common_ok, (dialog, which) -> {
                    SharedPreferences.Editor editor = racePreferences.edit();
                    for (int i = 0; i < classes.size(); i++) {
                        // Same key as the read above, so the choice is found again the next time
                        // the dialog opens.
                        editor.putBoolean(classes.get(i).getId().toString(), shown[i]);
                        // The attachment carries the choice to code that reads the class rather
                        // than the preferences.
                        classes.get(i).setAttachment(ClassSelectedAttachmentKey.getInstance(), shown[i]);
                    }
                    editor.apply();
                })
                .setNegativeButton(R.string.common_cancel, null)
                .create();
    }
}
