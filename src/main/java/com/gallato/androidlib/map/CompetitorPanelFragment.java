/*
 * Builds a list of competitor rows from items the host activity supplies, each with the name in
 * the item's colour, a formatted time and an optional check box. The host must implement
 * CompetitorPanelFragmentDelegate: the fragment casts its activity to it, asks it for the items
 * once when the view is created, and reads and writes each row's selection through it by row
 * position. The selection flag is read each time a row is bound, so it should be set before the
 * view is created.
 */
package com.gallato.androidlib.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallato.androidlib.R;
import com.gallato.androidlib.map.drawables.competitor.CompetitorMarker;
import com.gallato.androidlib.utils.Helper;

import java.util.List;

/**
 * Lists the competitors of the current orienteering mode with their time (mass start delay, or
 * analysed leg time), in their colour. With selection enabled each row has a check box that
 * chooses which tracks the analysis shows. The host activity is the delegate.
 */
public class CompetitorPanelFragment extends Fragment {

    public interface CompetitorPanelFragmentDelegate {
        List<CompetitorPanelItem> getCompetitorPanelItems(CompetitorPanelFragment fragment);

        void setItemSelected(CompetitorPanelFragment fragment, int position, boolean selected);

        boolean isItemSelected(CompetitorPanelFragment fragment, int position);
    }

    public static class CompetitorPanelItem {
        public final CompetitorMarker competitorMarker;
        /**
         * Time in milliseconds; zero or less makes the row show the competitor's start delay
         * instead.
         */
        public final long value;
        public final int textColor;

        public CompetitorPanelItem(CompetitorMarker competitorMarker, long value, int textColor) {
            this.competitorMarker = competitorMarker;
            this.value = value;
            this.textColor = textColor;
        }
    }

    private boolean selectionEnabled = false;

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.competitor_panel_fragment, container, false);
        // Throws ClassCastException if the host activity does not implement the delegate.
        CompetitorPanelFragmentDelegate delegate = (CompetitorPanelFragmentDelegate) getActivity();
        List<CompetitorPanelItem> items = delegate.getCompetitorPanelItems(this);
        ListView list = view.findViewById(R.id.competitor_panel_list);
        list.setAdapter(new ArrayAdapter<CompetitorPanelItem>(inflater.getContext(), R.layout.competitor_panel_item, items) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // The ListView recycles rows, so every field below is set again for each position.
                if (row == null) {
                    row = inflater.inflate(R.layout.competitor_panel_item, parent, false);
                }
                CompetitorPanelItem item = items.get(position);
                TextView name = row.findViewById(R.id.competitor_panel_item_name);
                TextView time = row.findViewById(R.id.competitor_panel_item_time);
                CheckBox selected = row.findViewById(R.id.competitor_panel_item_selected);
                name.setText(item.competitorMarker.getCompetitor().getName());
                name.setTextColor(item.textColor);
                // Mass start rows carry no value: their time is the competitor's start delay.
                long ms = item.value > 0 ? item.value : item.competitorMarker.getCurrentRaceTimeDelay();
                time.setText(Helper.formatTimeDisplay(ms, false));
                selected.setVisibility(selectionEnabled ? View.VISIBLE : View.GONE);
                // The old listener goes first: on a recycled row it still holds the earlier
                // position, and setChecked would fire it and write the new row's state into that
                // other row's selection.
                selected.setOnCheckedChangeListener(null);
                selected.setChecked(delegate.isItemSelected(CompetitorPanelFragment.this, position));
                // The position is captured at each binding, so the delegate always gets the row's
                // current index.
                selected.setOnCheckedChangeListener((b, checked) -> delegate.setItemSelected(CompetitorPanelFragment.this, position, checked));
                return row;
            }
        });
        return view;
    }
}
