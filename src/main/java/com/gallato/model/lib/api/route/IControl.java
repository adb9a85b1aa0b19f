package com.gallato.model.lib.api.route;

import java.util.List;
import java.util.UUID;

/**
 * A mark, or a gate or line of two marks, to be passed.
 */
public interface IControl {
	UUID getId();

	String getName();

	String getShortName();

	String getMapName();

	List<IControlPoint> getControlPoints();

	/**
	 * True for a control of more than one point.
	 */
	boolean isMultiple();
}
