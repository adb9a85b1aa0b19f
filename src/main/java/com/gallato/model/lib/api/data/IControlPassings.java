/*
 * Wraps a list of control passings behind a single getter.
 */
package com.gallato.model.lib.api.data;

import java.util.List;

public interface IControlPassings {
	List<IControlPassing> getPassings();
}
