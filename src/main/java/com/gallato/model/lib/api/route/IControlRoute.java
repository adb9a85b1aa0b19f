package com.gallato.model.lib.api.route;

import java.util.List;

/**
 * A route given as the sequence of controls to pass.
 */
public interface IControlRoute extends IRoute {
	List<IControl> getControls();
}
