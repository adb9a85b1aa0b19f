package com.gallato.dataflow.lib.spi.authentication;

import com.gallato.util.lib.api.Pair;

/**
 * What a signed-in client of a data server may do.
 */
public interface IClientPermissions {

	/**
	 * @return null if the client may connect, else the refusal message and the shutdown code
	 */
	Pair<String, Short> mayConnect();
}
