package com.gallato.calculation.lib.api.data;

import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.data.IPosition;

/**
 * A position that can be changed, moved, and linked into or out of a track.
 */
public interface IEditablePosition extends IPosition {

	void setLatitude(double lat);

	void setLongitude(double lon);

	void setHeight(double height);

	void setSpeed(double speed);

	void setDirection(double direction);

	void setM(double offset);

	void move(double lat, double lon, IMapProj mapProj);

	void insert(IPosition next, IPosition connectNext, IPosition prev, IPosition connectPrev);

	void remove();
}
