/*
 * One point of a control: its position and a static flag.
 */
package com.gallato.model.lib.api.route;

import com.gallato.model.lib.api.data.IPosition;

public interface IControlPoint {
	IPosition getPosition();

	boolean isStatic();
}
