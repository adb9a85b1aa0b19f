/*
 * Computes a leader line for one route: a segment across the current leg, perpendicular to a
 * smoothed leg direction, placed by how far the race leader has come from the last passed control
 * toward the next. Each calculate call first refreshes the leg ends, the leader and the next
 * control's points in map projection. It then turns the leg vector toward a confidently estimated
 * wind direction when the two nearly align, fades that into the vector kept from earlier calls,
 * and projects the leader onto it. Results stay in fields that the getters return.
 */
package com.gallato.calculation.lib.impl.leaderline;

import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IMovingControlPoint;
import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.api.leaderline.ILeaderLine;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.route.IControlPoint;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.gallato.wind.lib.api.IWindDirectionEstimator;
import com.gallato.wind.lib.api.WindAttachments;

import java.util.List;

public class DefaultLeaderLine implements ILeaderLine {

    /**
     * Weight of the new vector when fading: 0.9 comes from the last vector, so x values 100 and
     * 110 fade to 101.
     */
    private final double FADER_CONSTANT = 0.1;

    private static final IPositionFactory POSITION_FACTORY = ModelLocator.getPositionFactory();
    private final IRaceData raceData;

    /**
     * Holds the projected previous control at first, but calculate replaces it with the faded
     * start point of the line.
     */
    private ICoordinate prevControlCenterPoint;
    private ICoordinate nextControlCenterPoint;
    private ICoordinate[] nextControlPoints;
    /**
     * Faded leg vector carried from one successful calculate call to the next.
     */
    private ICoordinate lastWindVector;

    private ICoordinate leaderlinePoint1;
    private ICoordinate leaderlinePoint2;
    private ICoordinate leaderlineCenterPoint;

    private final IWindDirectionEstimator windDirectionEstimator;
    private ISailingResultItem currentLeader;
    private final IRoute route;
    /**
     * The -999 start value makes the first calculate call count as a new leg.
     */
    private int lastControlIndex = -999;
    private int currentControlIndex;

    DefaultLeaderLine(IRaceData raceData, IRoute route) {
        super();
        this.raceData = raceData;
        this.windDirectionEstimator = WindAttachments.getWindDirectionEstimator(this.raceData);
        this.route = route;
    }

    /**
     * Returns false without touching the line fields when there is no usable leader or leg, or
     * when the leader falls outside the leg.
     */
    @Override
    public boolean calculate(IMapProj projection, long timestamp) {

        if (!updateCurrentStatus(projection, timestamp)) {
            return false;
        }

        // On a new leg the fading base is reset to the raw leg vector, so the old leg's direction
        // does not leak in.
        if (lastControlIndex != currentControlIndex) {
            lastWindVector = POSITION_FACTORY.createCoordinate(nextControlCenterPoint.getX() - prevControlCenterPoint.getX(),
                    nextControlCenterPoint.getY() - prevControlCenterPoint.getY());
        }

        double segmentAngle = Math.atan2(nextControlCenterPoint.getX() - prevControlCenterPoint.getX(), nextControlCenterPoint.getY()
                - prevControlCenterPoint.getY());

        double angleSkew;
        double angleTest;
        final double cutoff = Math.PI / 8;
        final double TWO_PI = Math.PI * 2;

        // With no estimator the direction is 0, but the skew is forced to 0 below anyway.
        double winddirectionNew = windDirectionEstimator != null ? Math.toRadians(windDirectionEstimator.getWindDirection()) : 0;

        double lineLength = nextControlCenterPoint.distance(prevControlCenterPoint);

        angleSkew = segmentAngle - winddirectionNew;
        // angleTest catches skews near a full turn, so a skew of 6.2 rad, about 0.08 from 2π,
        // still counts as close.
        angleTest = Math.abs(Math.abs(angleSkew) - TWO_PI);

        // The skew is only kept for a confident wind estimate that is close to the line direction
        if (windDirectionEstimator != null && windDirectionEstimator.getWindConfidence() > 0) {
            // Only a skew within π/8 (22.5°) of zero or of a full turn is kept; any other skew
            // means no rotation.
            if (!(Math.abs(angleSkew) < cutoff || angleTest < cutoff)) {
                angleSkew = 0;
            }
        } else {
            angleSkew = 0;
        }

        // This reduces to 1 / cos(angleSkew), stretching the rotated vector; for a skew of π/8 it
        // is about 1.082.
        double factor = (lineLength / Math.cos(angleSkew)) / lineLength;

        ICoordinate tmpWindVector = POSITION_FACTORY.createCoordinate(nextControlCenterPoint.getX() - prevControlCenterPoint.getX(),
                nextControlCenterPoint.getY() - prevControlCenterPoint.getY());
        ICoordinate windVector = POSITION_FACTORY.createCoordinate(//
                factor * (tmpWindVector.getX() * Math.cos(angleSkew) - tmpWindVector.getY() * Math.sin(angleSkew)), //
                factor * (tmpWindVector.getX() * Math.sin(angleSkew) + tmpWindVector.getY() * Math.cos(angleSkew)) //
        );

        // Faden
        windVector = //
        POSITION_FACTORY.createCoordinate(lastWindVector.getX() * (1 - FADER_CONSTANT) + windVector.getX() * FADER_CONSTANT,//
                lastWindVector.getY() * (1 - FADER_CONSTANT) + windVector.getY() * FADER_CONSTANT//
        );

        // The start point is moved so the faded vector ends exactly at the next control; later
        // distances to prev therefore equal the vector's length.
        prevControlCenterPoint = POSITION_FACTORY.createCoordinate(nextControlCenterPoint.getX() - windVector.getX(),
                nextControlCenterPoint.getY() - windVector.getY());

        // Point for testing
        ICoordinate leaderPosition = projection.geoToProj(currentLeader.getCompetitor().getCurrentGPS(timestamp));

        // Vector from prev control center point to leader point
        ICoordinate p0_2 = POSITION_FACTORY.createCoordinate( //
                prevControlCenterPoint.getX() - leaderPosition.getX(), prevControlCenterPoint.getY() - leaderPosition.getY());

        double windLineLegth = Math.sqrt(windVector.getX() * windVector.getX() + windVector.getY() * windVector.getY());
        double p0_2Length = Math.sqrt(p0_2.getX() * p0_2.getX() + p0_2.getY() * p0_2.getY());

        double windVectorXP0_2Vector = windVector.getX() * p0_2.getX() + windVector.getY() * p0_2.getY();

        // If the leader sits on the start point, p0_2Length is 0 and the angle is NaN; the
        // comparison below is then false and the else branch is used.
        double p0_2WindVectorAngle = Math.acos(windVectorXP0_2Vector / (windLineLegth * p0_2Length));

        // Length of the leader's projection onto the line, lp0_1Distance what is left of the leg
        // toward the next control, and crossDistance the leader's sideways offset.
        double lp0_1Length = Math.abs(Math.cos(p0_2WindVectorAngle) * p0_2Length);
        double lp0_1Distance = prevControlCenterPoint.distance(nextControlCenterPoint) - lp0_1Length;
        double crossDistance = Math.abs(Math.sin(p0_2WindVectorAngle) * p0_2Length);
        double p1p2Length = Math.sqrt((nextControlCenterPoint.getX() - leaderPosition.getX())
                * (nextControlCenterPoint.getX() - leaderPosition.getX()) + (nextControlCenterPoint.getY() - leaderPosition.getY())
                * (nextControlCenterPoint.getY() - leaderPosition.getY()));

        double r;

        // Far from the next control, r is the projection fraction: the dot product of leader minus
        // start with the vector, over the squared leg length, e.g. 0.5 for a leader halfway along.
        if (lp0_1Distance > crossDistance) {
            r = ((p0_2.getX() * -windVector.getX()) + (p0_2.getY() * -windVector.getY()))
                    / (prevControlCenterPoint.distance(nextControlCenterPoint) * prevControlCenterPoint
                            .distance(nextControlCenterPoint));
        } else {
            // Near the next control the fraction uses the straight distance instead: a leader 0.2
            // leg lengths from it gives 1 - 0.707 * 0.2 ≈ 0.859.
            r = 1 - Math.cos(Math.PI / 4) * p1p2Length / prevControlCenterPoint.distance(nextControlCenterPoint);
        }

        // A leader behind the start or past the next control gives no line, and the old line,
        // vector and index are kept.
        if (0 >= r || r >= 1) {
            return false;
        }

        // Linear interpolation from the start point (r = 0) to the next control (r = 1).
        leaderlineCenterPoint = POSITION_FACTORY.createCoordinate(//
                prevControlCenterPoint.getX() * (1 - r) + nextControlCenterPoint.getX() * r,
                prevControlCenterPoint.getY() * (1 - r) + nextControlCenterPoint.getY() * r
        );
        ICoordinate[] newLeaderLine = getPerpendicularLine(leaderlineCenterPoint);
        leaderlinePoint1 = newLeaderLine[0];
        leaderlinePoint2 = newLeaderLine[1];

        // Stored only on success, so after a failed call the next fade starts from the last
        // successful vector.
        lastWindVector = windVector;
        lastControlIndex = currentControlIndex;

        return true;
    }

    /**
     * Computes a point along the segment from p1 to p2, given a distance that is supposed to be "between" p1 and p2.
     * Hence, if allowOutsideSegment==false, all values of distance greater the segment length will yield the result p1.
     * If allowOutsideSegment==true, distances longer than segment length will yield points beyond p2.
     */
    private ICoordinate pointAlongSegment(ICoordinate p1, ICoordinate p2, double distance, boolean allowOutsideSegment) {
        // Ratio of distance to segment length, e.g. 30 on a 120-long segment gives 0.25, a quarter
        // of the way from p1 to p2.
        double r = distance / p1.distance(p2);
        if (r <= 0) {
            return p1;
        }
        if (r >= 1 && !allowOutsideSegment) {
            return p1;
        }
        return POSITION_FACTORY.createCoordinate(//
                (p2.getX() - p1.getX()) * r + p1.getX(), //
                (p2.getY() - p1.getY()) * r + p1.getY()//
        );
    }

    @Override
    public ICoordinate[] getPerpendicularLine(double distance, boolean allowOutsideSegment) {
        // p1 is the next control center, so the distance is counted back from the next control
        // toward the start point.
        ICoordinate leaderlineCenterPoint = pointAlongSegment(nextControlCenterPoint, prevControlCenterPoint, distance,
                allowOutsideSegment);
        return getPerpendicularLine(leaderlineCenterPoint);
    }

    /**
     * Needs updateCurrentStatus to have run, since it reads nextControlCenterPoint and
     * nextControlPoints. The center-to-next vector is turned ±90°: center (0,0) and next (0,10)
     * give (-10,0) and (10,0).
     */
    public ICoordinate[] getPerpendicularLine(ICoordinate centerPoint) {
        double topY = nextControlCenterPoint.getY() - centerPoint.getY();
        double topX = nextControlCenterPoint.getX() - centerPoint.getX();

        double point1X = centerPoint.getX() - topY;
        double point1Y = centerPoint.getY() + topX;

        double point2X = centerPoint.getX() + topY;
        double point2Y = centerPoint.getY() - topX;

        // For a control of several points the ends are pushed outward by the first point's x and y
        // offset from the center; an x offset of 3 turns -10 and 10 into -13 and 13.
        if (this.nextControlPoints.length > 1) {
            double distX = Math.abs(this.nextControlPoints[0].getX() - this.nextControlCenterPoint.getX());
            double distY = Math.abs(this.nextControlPoints[0].getY() - this.nextControlCenterPoint.getY());

            // With equal values the else branch runs, so point1 moves to the lower side.
            if (point1X > point2X) {
                point1X += distX;
                point2X -= distX;
            } else {
                point1X -= distX;
                point2X += distX;
            }

            if (point1Y > point2Y) {
                point1Y += distY;
                point2Y -= distY;
            } else {
                point1Y -= distY;
                point2Y += distY;
            }
        }
        return new ICoordinate[] { POSITION_FACTORY.createCoordinate(point1X, point1Y), POSITION_FACTORY.createCoordinate(point2X, point2Y) };

    }

    /**
     * Updates the current status information (current control index, current control, prev control, current leader).
     * 
     * @param timestamp
     * @return
     */
    private boolean updateCurrentStatus(IMapProj projection, long timestamp) {

        // Reset first, so a failed call leaves index -1 and no leader, while the control points
        // keep their old values.
        this.currentControlIndex = -1;
        this.currentLeader = null;

        final List<IMovingControl> controls = raceData.getRoute(this.route.getId()).getControls();
        this.currentLeader = (ISailingResultItem) raceData.getAbsoluteLeader(this.route.getId());

        // No leader found
        if (this.currentLeader == null) {
            return false;
        }

        // If leader is without GPS position no leaderline position (could change to just exclude this boat "currentLeader")
        if (this.currentLeader.getCurrentPosition() == null) {
            return false;
        }

        // The leader's latest passed control picks the leg, running from controls[i] to controls[i
        // + 1].
        this.currentControlIndex = this.currentLeader.getLatestPassedControlPointIndex();

        // No control
        if (this.currentControlIndex < 0) {
            return false;
        }

        IMovingControl prevControl;
        IMovingControl nextControl;

        // Buggy backup if leader drove and is destined not to be over
        if (this.currentControlIndex + 1 >= controls.size()) {
            // When the leader has passed the last control, the final leg from i - 1 to i is kept
            // and the leader becomes the absolute leader who is not yet over.
            prevControl = controls.get(this.currentControlIndex - 1);
            nextControl = controls.get(this.currentControlIndex);

            this.currentLeader = (ISailingResultItem) raceData.getAbsoluteLeaderNotOver();
            // No leader found
            if (this.currentLeader == null) {
                return false;
            }
        } else {
            prevControl = controls.get(this.currentControlIndex);
            nextControl = controls.get(this.currentControlIndex + 1);
        }

        // Controls can move, so both are read at the timestamp and projected into map coordinates.
        IPosition prevControlPosition = prevControl.getPosition(timestamp);
        IPosition nextControlPosition = nextControl.getPosition(timestamp);

        this.prevControlCenterPoint = projection.geoToProj(prevControlPosition);
        this.nextControlCenterPoint = projection.geoToProj(nextControlPosition);

        if (nextControl.getControlPoints() == null) {
            // An empty array makes getPerpendicularLine skip the widening step.
            this.nextControlPoints = new ICoordinate[0];
        } else {
            int i = 0;
            this.nextControlPoints = new ICoordinate[nextControl.getControlPoints().size()];
            for (IControlPoint cp : nextControl.getControlPoints()) {
                // Each control point must be an IMovingControlPoint; the array keeps the list's
                // order, so index 0 is the point used for the widening.
                this.nextControlPoints[i] = projection.geoToProj(((IMovingControlPoint) cp).getGPS(timestamp));
                i++;
            }
        }
        return true;
    }

    @Override
    public ICoordinate getPoint1() {
        return this.leaderlinePoint1;
    }

    @Override
    public ICoordinate getPoint2() {
        return this.leaderlinePoint2;
    }

    @Override
    public ICoordinate getLineCenterPoint() {
        return this.leaderlineCenterPoint;
    }

    @Override
    public ICoordinate getPrevControlPosition() {
        return this.prevControlCenterPoint;
    }

    @Override
    public ICoordinate[] getNextControlPosition() {
        return this.nextControlPoints;
    }

    @Override
    public ICoordinate getNextControlCenterPosition() {
        return this.nextControlCenterPoint;
    }
}
