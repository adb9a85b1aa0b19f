/*
 * Direction a competitor's rank moved since the previous mark.
 */
package com.gallato.androidlib.performance.views;

public enum CompetitorPositionChange {

    NONE, UP, DOWN
}
