/*
 * Creates a DefaultLeaderLine bound to the given race data and route; outside code obtains one
 * this way since the constructor is package-private.
 */
package com.gallato.calculation.lib.impl.leaderline;

import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.calculation.lib.api.leaderline.ILeaderLine;
import com.gallato.calculation.lib.api.leaderline.ILeaderLineFactory;
import com.gallato.model.lib.api.route.IRoute;

public class DefaultLeaderLineFactory implements ILeaderLineFactory {

    @Override
    public ILeaderLine createLeaderLine(IRaceData raceData, IRoute route) {

        return new DefaultLeaderLine(raceData, route);
    }

}
