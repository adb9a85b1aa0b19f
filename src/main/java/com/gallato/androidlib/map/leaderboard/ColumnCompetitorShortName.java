/*
 * Supplies a leaderboard column whose cell value is the competitor's short name, shown
 * left-aligned under the header "Ini" and sorted alphabetically without regard to case.
 */
package com.gallato.androidlib.map.leaderboard;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.impl.column.AbstractColumnData;

public class ColumnCompetitorShortName  extends AbstractColumnData {

    private static final String NAME = "Ini";

    public ColumnCompetitorShortName() {
        super("", 43);
    }

    @Override
    public Object getValue(IResultItem resultItem) {
        return resultItem.getCompetitor().getShortName();
    }

    @Override
    public int compare(IResultItem i1, IResultItem i2) {
        // Any exception while reading or comparing, such as a null short name failing on toString,
        // makes the two items compare as equal instead of failing the sort.
        try {
            return getValue(i1).toString().compareToIgnoreCase(getValue(i2).toString());
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getColumnName() {
        return NAME;
    }

    @Override
    public int getHorizontalAlignment() {
        // left-aligned
        return 2;
    }

}
