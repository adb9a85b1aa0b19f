/*
 * Flattens sections into adapter positions. buildRows walks the sections once to count rows and
 * once more to fill three parallel arrays that give, for each position, its section, its row type
 * and its item index. getItemCount, getItemViewType and onBindViewHolder only read these arrays.
 * The arrays start empty, so the list shows nothing until notifyAllSectionsDataSetChanged or
 * setSectionIsCollapsed has run, and they must be rebuilt after every data change. Collapsed flags
 * are kept by section index and survive rebuilds.
 */
package com.gallato.androidlib.stickyheaders;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter of sections, each an optional header followed by its items. A section
 * with a header also has a ghost header row (an empty row after the header) that marks where its
 * items begin. A collapsed section shows only its header rows. StickyHeaderLayoutManager keeps
 * the header of the section at the top of the list in view.
 */
public abstract class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    static final int TYPE_HEADER = 0;
    static final int TYPE_GHOST_HEADER = 1;
    static final int TYPE_ITEM = 2;

    /**
     * Sections never set here count as expanded; the flags are keyed by index, so a flag stays
     * with its index when sections are inserted or removed.
     */
    private final SparseBooleanArray collapsedSections = new SparseBooleanArray();
    // for each adapter position: its section, row type and index in the section
    private int[] rowSections = new int[0];
    private int[] rowTypes = new int[0];
    private int[] rowItems = new int[0];

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GhostHeaderViewHolder extends ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract int getNumberOfSections();

    public abstract int getNumberOfItemsInSection(int sectionIndex);

    public abstract boolean doesSectionHaveHeader(int sectionIndex);

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType);

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

    public abstract GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerType);

    /**
     * Any change rebuilds every row and refreshes the whole list, not only this section's rows.
     */
    public void setSectionIsCollapsed(int sectionIndex, boolean collapsed) {
        collapsedSections.put(sectionIndex, collapsed);
        notifyAllSectionsDataSetChanged();
    }

    public boolean isSectionCollapsed(int sectionIndex) {
        return collapsedSections.get(sectionIndex, false);
    }

    public void notifyAllSectionsDataSetChanged() {
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * @return the section of the row at the adapter position, or -1 if there is none
     */
    public int getSectionForAdapterPosition(int adapterPosition) {
        return adapterPosition >= 0 && adapterPosition < rowSections.length ? rowSections[adapterPosition] : -1;
    }

    /**
     * @return the adapter position of the section's header row, or -1 if it has none
     */
    public int getAdapterPositionForSectionHeader(int sectionIndex) {
        // Linear scan over all rows; a section without a header has no TYPE_HEADER row and gives
        // -1.
        for (int i = 0; i < rowSections.length; i++) {
            if (rowSections[i] == sectionIndex && rowTypes[i] == TYPE_HEADER) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The counting pass and the filling pass each call the subclass's count methods, so both
     * passes must get the same answers; a larger count the second time runs past the arrays.
     * Example: section 0 has a header and 2 items, section 1 has no header and 1 item, giving
     * header, ghost, item 0 and item 1 of section 0, then item 0 of section 1, 5 rows in all; with
     * section 0 collapsed, 3 rows remain.
     */
    private void buildRows() {
        int count = 0;
        int sections = getNumberOfSections();
        for (int s = 0; s < sections; s++) {
            // A header adds two rows, the header and its ghost; a collapsed section drops its item
            // rows but keeps these two.
            count += (doesSectionHaveHeader(s) ? 2 : 0) + (isSectionCollapsed(s) ? 0 : getNumberOfItemsInSection(s));
        }
        rowSections = new int[count];
        rowTypes = new int[count];
        rowItems = new int[count];
        int row = 0;
        for (int s = 0; s < sections; s++) {
            if (doesSectionHaveHeader(s)) {
                row = addRow(row, s, TYPE_HEADER, 0);
                row = addRow(row, s, TYPE_GHOST_HEADER, 0);
            }
            if (!isSectionCollapsed(s)) {
                int items = getNumberOfItemsInSection(s);
                for (int i = 0; i < items; i++) {
                    row = addRow(row, s, TYPE_ITEM, i);
                }
            }
        }
    }

    private int addRow(int row, int section, int type, int item) {
        rowSections[row] = section;
        rowTypes[row] = type;
        rowItems[row] = item;
        return row + 1;
    }

    @Override
    public int getItemCount() {
        return rowSections.length;
    }

    @Override
    public int getItemViewType(int position) {
        return rowTypes[position];
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and item types are always passed as 0, so subclasses create one kind of each; any
        // type other than the two header types builds an item holder.
        switch (viewType) {
            case TYPE_HEADER:
                return onCreateHeaderViewHolder(parent, 0);
            case TYPE_GHOST_HEADER:
                return onCreateGhostHeaderViewHolder(parent);
            default:
                return onCreateItemViewHolder(parent, 0);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Ghost header rows fall to the default branch and are never bound.
        switch (rowTypes[position]) {
            case TYPE_HEADER:
                onBindHeaderViewHolder((HeaderViewHolder) holder, rowSections[position], 0);
                break;
            case TYPE_ITEM:
                onBindItemViewHolder((ItemViewHolder) holder, rowSections[position], rowItems[position], 0);
                break;
            default:
                break;
        }
    }
}
