/*
 * Read-only view of a control together with a long time stamp.
 */
package com.gallato.model.lib.api.data;

import com.gallato.model.lib.api.route.IControl;

public interface IControlPassing {
	IControl getControl();

	long getTimestamp();
}
