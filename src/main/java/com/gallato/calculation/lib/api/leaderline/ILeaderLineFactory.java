/*
 * Builds the leader line of one route from the race's computed data.
 */
package com.gallato.calculation.lib.api.leaderline;

import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.model.lib.api.route.IRoute;

public interface ILeaderLineFactory {

	ILeaderLine createLeaderLine(IRaceData raceData, IRoute route);
}
