/*
 * Control point that moves with a tracked competitor: its positions at a given time come from the
 * competitor. By registering itself as a GPS filter on the competitor's data set, it also records
 * the newest fix it receives. That newest fix serves as the fallback when no fix exists at a
 * requested time.
 */
package com.gallato.calculation.lib.impl.data.route;

import com.gallato.calculation.lib.api.data.IGPSDataSet;
import com.gallato.calculation.lib.api.data.IMovingCompetitor;
import com.gallato.calculation.lib.api.data.IMovingControlPoint;
import com.gallato.calculation.lib.api.data.route.ILeg;
import com.gallato.calculation.lib.api.filter.IGPSFilter;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.impl.route.ControlPoint;

import java.nio.ByteBuffer;

public class MovingControlPoint extends ControlPoint implements IMovingControlPoint, IGPSFilter {

    protected ILeg nextLeg = null;
    protected ILeg prevLeg = null;

    /**
     * Set only by the competitor constructor; the methods that delegate to it need an instance
     * built that way.
     */
    private IMovingCompetitor comp;
    private IPosition latestPos = null;

    /**
     * @param movingCompetitorImpl
     */
    public MovingControlPoint(IMovingCompetitor movingCompetitorImpl) {
        comp = movingCompetitorImpl;
        // Registering lets the data set pass each incoming fix to filterGPSPos.
        comp.getGPSDataSet().registerGPSFilter(this);
    }

    /**
     * @param bytes
     */
    public MovingControlPoint(ByteBuffer bytes) {
        super(bytes);
    }

    /**
     * @param first
     * @param second
     */
    public void setLegs(ILeg first, ILeg second) {
        prevLeg = first;
        nextLeg = second;
    }

    public IPosition getPosition(long time) {

        // Falls back to the newest recorded fix, and returns null when neither exists.
        IPosition p = comp.getGPS(time);
        if (p == null) {
            p = latestPos;
        }
        if (p == null) {
            return null;
        }
        return p;
    }
 
    public IPosition getLatestPos() {
        return latestPos;
    }

    @Override
    public void setPosition(long t, IPosition pos) {
        // Forwards the fix to the competitor's data set together with its M value instead of
        // storing it here.
        comp.getGPSDataSet().newCompetitorPos(comp.getId(), t, pos, pos.getM());
    }

    @Override
    public void filterGPSPos(IGPSDataSet gpsDataSet, IPosition pos) {
        // Keeps the newest fix as judged by pos.after, so fixes that arrive out of order do not
        // replace a later one.
        if(latestPos == null || pos.after(latestPos)) {
            latestPos = pos;
        }
    }
    

    @Override
    public IPosition getPosition() {
        // Returns the newest fix, whatever the time.
        return latestPos;
    }

    @Override
    public boolean isStatic() {
        return false;
    }

    @Override
    public IGPSDataSet getGPSDataSet() {
        return comp.getGPSDataSet();
    }

    @Override
    public IPosition getGPS(long time) {
        return comp.getGPS(time);
    }

    @Override
    public IPosition getCurrentGPS() {
        return comp.getCurrentGPS();
    }

    @Override
    public IPosition getCurrentGPS(long time) {
        return comp.getCurrentGPS(time);
    }

    public void updateLegAngle() {
    }

}
