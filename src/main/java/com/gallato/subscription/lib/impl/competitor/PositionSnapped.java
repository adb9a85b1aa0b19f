/*
 * A Position that also carries an offset along the route. The constructor copies each field of the
 * given position into a new object rather than wrapping it.
 */
package com.gallato.subscription.lib.impl.competitor;

import com.gallato.model.lib.api.data.IPositionSnapped;
import com.gallato.model.lib.impl.data.Position;

/**
 * A position snapped to the route, with its offset along the route.
 */
public class PositionSnapped extends Position implements IPositionSnapped {

    private final double offset;

    public PositionSnapped(Position position, double offset) {
        super(position.getTimestamp(), position.getLongitude(), position.getLatitude(), position.getHeight(),
                position.getDirection(), position.getSpeed());
        this.offset = offset;
    }

    @Override
    public double getOffset() {
        return offset;
    }
}
