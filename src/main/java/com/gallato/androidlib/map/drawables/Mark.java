package com.gallato.androidlib.map.drawables;

import android.graphics.PointF;

import com.gallato.model.lib.api.data.IPosition;

/**
 * This class respects all the properties and methods belonging to the internal and general mark.
 */
public abstract class Mark extends DrawableComponent {

    /**
     * Checks if the current mark draws the content or not
     *
     * @return visible - does this mark has visible any content
     */
    public abstract boolean isVisible();

    /**
     * Gets the actual position of the mark. The position is given by the API class! {@link IPosition}
     *
     * @return The mark's position
     */
    public abstract IPosition getPosition();

    /**
     * Gets the actual location on screen map earlier updated from the API position!
     *
     * @return The mark's location on screen
     */
    public abstract PointF getScreenLocation();
}
