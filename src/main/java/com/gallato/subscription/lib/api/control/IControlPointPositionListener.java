package com.gallato.subscription.lib.api.control;

import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.route.IControl;

/**
 * Receives the positions of the control points (index 0 the first mark, 1 the second of a gate).
 */
public interface IControlPointPositionListener {

	void gotControlPointPosition(IControl control, IPosition position, int index);
}
