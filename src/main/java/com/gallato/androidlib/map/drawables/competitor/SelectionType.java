package com.gallato.androidlib.map.drawables.competitor;

/**
 * Which boats get drawn. CompetitorMarkerManager stores the current choice.
 */
public enum SelectionType {
    /**
     * Draw all boats
     */
    ALL,

    /**
     * Draw only selected boats
     */
    ONLY_SELECTED,

    /**
     * Draw only the leaders and selected boats.
     */
    ONLY_TOP_AND_SELECTED
}
