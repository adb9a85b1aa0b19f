/*
 * Tracks one competitor's live state in a race: speed, heading, VMG, distance from start, to the
 * next control and to the finish, plus handicap values set from outside. setControlsPassed lets
 * the superclass rebuild the passing list, then stores each passing's position, cumulative
 * distance and GPS M offset; timeChanged also redoes this at most every ten seconds of wall-clock
 * time. timeChanged first clears every derived value and then recomputes it for the given date,
 * relying on the superclass's latestControlIndex. For sailing events, calculateDistanceForSailing
 * replaces the straight distance with a wind-adjusted one, smoothed through lastWindVector across
 * calls. compareToCanEqual orders competitors for the result list.
 */
package com.gallato.calculation.lib.impl.data;

import com.gallato.calculation.lib.api.data.IControlPassingData;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IMovingControlPoint;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.api.data.route.ILeg;
import com.gallato.calculation.lib.api.data.route.IMovingRoute;
import com.gallato.calculation.lib.impl.RankCalculator;
import com.gallato.map.lib.api.IMapProj;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.data.IPositionFactory;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.event.ICompetitor;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.model.lib.api.event.StartTimeType;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.model.lib.api.route.IRoute;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.gallato.util.lib.api.GeometricUtils;
import com.gallato.util.lib.api.Pair;
import com.gallato.wind.lib.api.IWindDirectionEstimator;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SailingResultItem extends AbstractResultItem implements ISailingResultItem {
	/**
	 * Mark passing data is refreshed in timeChanged only when strictly more than 10 000 ms of
	 * wall-clock time have passed since the last refresh.
	 */
	private static final long MARK_PASSED_DATA_UPDATE_FREQUENCY = 1 * 10L * 1000; // in msec
	
	/**
	 * Within this many meters of the next control, a multiple control is measured to the line
	 * between its two points, and the outer-angle distance replaces the plain distance.
	 */
	private static final int METERS_FOR_ADVANCED_RANK = 50;
	
	private static final IPositionFactory POSITION_FACTORY = ModelLocator
            .getPositionFactory();

	/**
	 * Weight of the newest wind vector in the fade: smoothed = 0.9 * last + 0.1 * current.
	 */
	private final double FADER_CONSTANT = 0.1;
	private double speedInKmh;
	private double vmgInKmh;
	private double vmgInKmh30sAverage;
	private double distFromStart;
	private double distToNextControl;
	private double distToNextOuterAngle;
	private double distBehind;
	private double distBehindHandicap;
	private double courseTimeHandicap;
	private double heading;
	/**
	 * Date of the latest timeChanged call in ms, used by getCurrentTime.
	 */
	private long latestTime;
	/**
	 * Next control index for which lastWindVector was last rebuilt; updated only after a
	 * successful distance calculation.
	 */
	private int lastNextControlIndex;

	private final RankCalculator rankCalculation;
	private final IMapProj mapProj;
	private final IEventData eventRaceData;
	private final boolean isAllCalculated;
	private final IWindDirectionEstimator windDirectionEstimator;
	/**
	 * Wall-clock ms of the last mark passing refresh; starting at 0 makes the first timeChanged
	 * refresh at once.
	 */
	private long lastUpdateMarkPassedData;

	private ICoordinate lastWindVector;

	public SailingResultItem(ICompetitor competitor, IResultList resultList,
			IRace race, IEventData eventRaceData, IWindDirectionEstimator windDirectionEstimator, IRoute route) {
		super(competitor, resultList, race, route);

		this.speedInKmh = Double.NaN;
		this.vmgInKmh = Double.NaN;
		this.vmgInKmh30sAverage = Double.NaN;
		this.distFromStart = Double.NaN;
		this.distToNextControl = Double.NaN;
		this.distToNextOuterAngle = Double.NaN;
		this.distBehind = Double.NaN;
		this.distBehindHandicap = Double.NaN;
		this.courseTimeHandicap = Double.NaN;
		this.heading = -1;
		this.latestTime = 0L;
		this.lastNextControlIndex = -999;
		this.lastUpdateMarkPassedData = 0L; 
		this.rankCalculation = new RankCalculator();
		this.mapProj = eventRaceData.getMapProj();
		this.eventRaceData = eventRaceData;
		// Requires the concrete EventData type, otherwise a ClassCastException is thrown here; the
		// flag gates the VMG calculation in timeChanged.
		this.isAllCalculated = ((EventData)eventRaceData).isAllCalculated();
		this.windDirectionEstimator = windDirectionEstimator;
		// This zero vector is replaced on the first sailing calculation, because
		// lastNextControlIndex cannot match yet.
		this.lastWindVector = POSITION_FACTORY.createCoordinate(0, 0);

		// Must run after eventRaceData is assigned, since the RaceStart case reads its timer.
		setRaceStartTime();
	}
	
	public double getCompetitorOffset(int controlIndex) {
		// NaN when no passings exist; controlIndex must lie within the passing list.
		return controlPassings == null ? Double.NaN : controlPassings.get(controlIndex).getCompetitorOffset();
	}
	
	@Override
	public double getDistBehind() {
		return this.distBehind;
	}

	@Override
	public double getSpeedInKmPerHour() {
		return this.speedInKmh;
	}

	@Override
	public double getHeading() {
		return this.heading;
	}

	@Override
	public Double getDistToFinish() {
		return this.distToFinish;
	}


	@Override
	public double getDistToNextControl() {
		return this.distToNextControl;
	}
	
	@Override
	public double getDistToOuterAngle() {
		return this.distToNextOuterAngle;
	}
	
	public double getDistFromStart() {
		return this.distFromStart;
	}

	@Override
	public double getLegDist(int iLeg) {

		// The moving route is looked up by this item's route id to reach its legs.
		IMovingRoute route = eventRaceData.getRaceData().getRoute(this.route.getId());
		if (iLeg < 0 || iLeg >= route.getLegs().size()) {
			return Double.NaN;
		}
		
		// leg length is in nautical miles
		return ((ILeg) route.getLegs().get(iLeg)).getLength() * 1852.0;
	}

	public void setDistBehind(double distBehind) {
		this.distBehind = distBehind;
	}

	/**
	 * Walks the passings in order and stops at the first one without a passing time, leaving later
	 * ones untouched.
	 */
	private void updateMarkPassedData(List<IControlPassingData> controlPassings){
		if(controlPassings == null) {
			return;
		}

		// update marks passing data
		IControlPassingData prevMarkPassing = null;
		double prevTimePos = 0;
		int iPass = -1;
		double currentDispInSim = 0;
		for (IControlPassingData markPassing : controlPassings) {
			++iPass;
			Date timePass = markPassing.getPassingTime();
			if(timePass == null) {
				break;
			}

			IPosition posAtTimeOfPassing = markPassing.getPosition(timePass.getTime());
			markPassing.setGeoPos(posAtTimeOfPassing);

			// Example: passings at positions A, B, C get 0, |AB| and |AB|+|BC|; if B has no
			// position, B and every later passing get NaN.
			currentDispInSim = posAtTimeOfPassing != null ? 0 : Double.NaN;

			if(prevMarkPassing != null){
				IPosition prevPosAtTimeOfPassing = prevMarkPassing.getGeoPos();
				currentDispInSim = Double.NaN;
				if(posAtTimeOfPassing != null) {
					currentDispInSim = prevMarkPassing.getDistFromStart();
	
					// A number here also means the previous position is non-null, because a
					// passing's distance is only a number when its position was found.
					if(Double.isNaN(currentDispInSim) == false) {
						currentDispInSim += eventRaceData.getMapProj().distanceMeters(
								prevPosAtTimeOfPassing.getLongitude(), prevPosAtTimeOfPassing.getLatitude(),
								posAtTimeOfPassing.getLongitude(),
								posAtTimeOfPassing.getLatitude());			
					}
				}
			}
			markPassing.setDistFromStart(currentDispInSim);

			// The GPS M value at the passing time, or 0 without GPS; consecutive differences give
			// the travelled distance, e.g. M 1200 then 3400 gives 2200, and the first passing gets
			// none.
			double currentDispInRealLife = 0;
			final IPosition currentPosition = competitor.getGPS(timePass.getTime());
			if(currentPosition != null){
				currentDispInRealLife = currentPosition.getM();
			}

			if(iPass > 0){
				markPassing.setTravelledDistance(currentDispInRealLife - prevTimePos);
			}
			prevTimePos = currentDispInRealLife;
			markPassing.setCompetitorOffset(currentDispInRealLife);
			
			prevMarkPassing = markPassing;
		}
	}

	private ICoordinate geoToProj(IPosition pos){
		return mapProj.geoToProj(pos);
	}
	
	@Override
	public void setControlsPassed(List<Pair<IMovingControl, Date>> controlsPassed) {
		// The superclass rebuilds controlPassings first, so the derived data below is computed
		// from the new list.
		super.setControlsPassed(controlsPassed);
		
		// Resets the refresh timer so timeChanged does not redo this work right away.
		updateMarkPassedData(super.controlPassings);
		this.lastUpdateMarkPassedData = System.currentTimeMillis();
	}

	/**
	 * Update the internal data structures derived based on the current time.  The 
	 * {@link #latestControlIndex} index is assumed to be up-to-date here.
	 */
	@Override
	protected void timeChanged(int timerMode, Date date, Date previousControlPassTime) {
		// Wall-clock time, so the refresh rate does not depend on the replayed race date.
		long curTime = System.currentTimeMillis();
		
		// is it time to update mark passing data?
		if(curTime - lastUpdateMarkPassedData > MARK_PASSED_DATA_UPDATE_FREQUENCY) {
			updateMarkPassedData(super.controlPassings);
			this.lastUpdateMarkPassedData = curTime;
		}

		// Re-derived on every call because the FirstControl case depends on the passings and the
		// RaceStart case on the timer.
		setRaceStartTime();
		IPosition newPos = competitor.getGPS(date.getTime());

		// Reset the finish time; it is set again below when finished
		setFinishTime(0);

		// reset the values related to distance etc.
		vmgInKmh = Double.NaN;
		vmgInKmh30sAverage = Double.NaN;
		speedInKmh = Double.NaN;
		heading = Double.NaN;
		distToNextControl = Double.NaN;
		distToNextOuterAngle = Double.NaN;
		distFromStart = Double.NaN;
		distToFinish = Double.NaN;
		distBehind = Double.NaN;
		super.numberInResult = -1;

		latestTime = date.getTime();

		// Wind direction in radians, or 0 when no estimator is set.
		double windDir = windDirectionEstimator != null ? Math.toRadians(windDirectionEstimator.getWindDirection()) : 0;

		// Speed and heading are set even before the first control or without passings.
		if (newPos != null) {
			speedInKmh = newPos.getSpeed();
			heading = newPos.getDirection();
		}

		// Without passings only speed and heading are known; every distance stays NaN.
		if (controlPassings == null || controlPassings.isEmpty()) {
			return;
		}


		// the next control is the one after the latest passed control
		int nextControlIndex = super.latestControlIndex + 1;

		// Example: with 5 passings and latestControlIndex 4, nextControlIndex is 5 and the
		// competitor has finished; at -1 nothing is passed yet and no distance is computed.
		boolean finished = nextControlIndex == controlPassings.size();

		boolean started = super.latestControlIndex >= 0;

		IPosition nextControlPosition = null;

		if (finished) {
			// The last passing must have a passing time once finished.
			setFinishTime(controlPassings.get(controlPassings.size() - 1).getPassingTime().getTime());

			distFromStart = controlPassings.get(controlPassings.size() - 1).getDistFromStart();

			distToNextControl = 0.0;
			distToNextOuterAngle = 0.0;
			distToFinish = 0.0;
		} else {
			if(newPos != null && started){
				nextControlPosition = controlPassings.get(nextControlIndex).getPosition(date.getTime());

				if(nextControlPosition != null) {
					
					IControl nextControl = controlPassings.get(nextControlIndex).getControl();
					ICoordinate newLocation = geoToProj(newPos);
					ICoordinate nextControlLocationProj = geoToProj(nextControlPosition);
					// The first control point's projected location is needed for the line distance
					// and the outer-angle calculation.
					ICoordinate nextControlPointLocationProj = geoToProj(((IMovingControlPoint) nextControl.getControlPoints().get(0)).getCurrentGPS(date.getTime()));
					ICoordinate nextControlPoint2LocationProj = null;

					distToNextControl = newLocation.distance(nextControlLocationProj);
					// Near a multiple control the straight distance is replaced by the
					// two-argument distance between both control points.
					if ((nextControl.isMultiple())
							&& (distToNextControl < METERS_FOR_ADVANCED_RANK)) {
						// we need to calculate the distance to the concurrence
						// line and not to mark 1

						nextControlPoint2LocationProj = geoToProj(((IMovingControlPoint) nextControl.getControlPoints().get(1)).getCurrentGPS(date.getTime()));
						distToNextControl = newLocation.distance(nextControlPointLocationProj, nextControlPoint2LocationProj);
					}
					
					// position of the latest passed control
					final IPosition currentControlPassingPosition = controlPassings.get(super.latestControlIndex).getPosition(date.getTime());
					// Without this position distFromStart and distToFinish stay NaN and
					// lastNextControlIndex is not updated.
					if(currentControlPassingPosition != null) {
						// Other event types keep the straight-line distance computed above.
						if(EventType.SAILING.equals(eventRaceData.getEventType())){
							calculateDistanceForSailing(nextControlIndex, date, currentControlPassingPosition, nextControl, nextControlLocationProj, newLocation, nextControlPointLocationProj, nextControlPoint2LocationProj, windDir);
						}

						lastNextControlIndex = nextControlIndex;
					}
				}

				// VMG and its 30 s average are computed only when the event data reports
				// everything calculated.
				if(isAllCalculated){
					double speedInKmh30sAverageDbl = 0;
					List<Double> speeds30sList = new LinkedList<Double>();

					// calculate using the speed of the last 30 sec for taking into account
					// slow movements that are not significant for vmg base on just two close positions
					// the speed is sampled every 5 sec
					long millisFrom = 1000 * 30L;
					// Samples are taken at 30, 25, … 0 s before date, up to 7 in all. Samples
					// before previousControlPassTime or without GPS are skipped. When none remain,
					// the average is 0 while vmgInKmh stays NaN.
					while(millisFrom >= 0) {
						// we don't go before the simulation / live calculation startTime
						if(!(previousControlPassTime != null && (date.getTime() - millisFrom < previousControlPassTime.getTime()))) {
							IPosition pos = competitor.getGPS(date.getTime() - millisFrom);
							if(pos != null) {
								double speedAtTimeVmg = pos.getSpeed();
								double courseAtTimeVmg = pos.getDirection();
	
								double newVmg = GeometricUtils.projectVectorOntoLine(
										windDir,
										Math.toRadians(courseAtTimeVmg), speedAtTimeVmg);
	
								// store instant vmg
								if(millisFrom == 0) {
									// The sample at date itself is the instant VMG.
									this.vmgInKmh = newVmg;
								}
	
								speeds30sList.add(Double.valueOf(newVmg));
							}
						}
	
						millisFrom -= 1000 * 5L;
					}
	
					// Example: samples 2, 4, 6 and 8 are each divided by 4 and summed, giving 5.
					for(Double currSpeed30s : speeds30sList) {
						int speedListCount = speeds30sList.size();
						speedInKmh30sAverageDbl += currSpeed30s.doubleValue() / Integer.valueOf(speedListCount).doubleValue();
					}
	
					this.vmgInKmh30sAverage = speedInKmh30sAverageDbl;
				}
			}
		}
		// Reached with a known distance to the next control; when finished that distance is 0, and
		// the method returns below because no next position exists.
		if(!Double.isNaN(distToNextControl) && (finished || controlPassings.get(super.latestControlIndex).getPosition(date.getTime()) != null)){
			distToFinish = distToNextControl;

			// position of the latest passed control
			final IPosition currentControlPassingPosition = controlPassings.get(super.latestControlIndex).getPosition(date.getTime());
			final IPosition nextControlPassingPosition = nextControlIndex < controlPassings.size() ? controlPassings.get(nextControlIndex).getPosition(date.getTime()) : nextControlPosition;
			if(nextControlPassingPosition == null) {
				// no next position => nothing to calculate
				return;
			}
			if(currentControlPassingPosition != null) {
				final ICoordinate currentControlPassingLocation = geoToProj(currentControlPassingPosition);
				final ICoordinate nextControlPassingLocation = geoToProj(nextControlPassingPosition);
				double dstToNextControl = currentControlPassingLocation.distance(nextControlPassingLocation);
				
				// distance to next control will be changed when sailing
				// adjust dist from start accordingly
				distFromStart = controlPassings.get(super.latestControlIndex).getDistFromStart() + dstToNextControl - distToNextControl; 
				
				// Adds the length of every later leg whose two end positions are known; legs with
				// a missing position are skipped.
				for(int i = nextControlIndex+1; i < controlPassings.size(); ++i){
					final IPosition prevControlPassingPosition = controlPassings.get(i-1).getPosition(date.getTime());
					final IPosition currControlPassingPosition = controlPassings.get(i).getPosition(date.getTime());
	
					if(prevControlPassingPosition != null && currControlPassingPosition != null) {
						final ICoordinate prevControlPassingLocation = geoToProj(prevControlPassingPosition);
						final ICoordinate currControlPassingLocation = geoToProj(currControlPassingPosition);
		
						distToFinish += prevControlPassingLocation.distance(currControlPassingLocation);
					}
				}
			}
		}
	}

	/**
	 * Replaces distToNextControl with a distance measured along the smoothed wind-adjusted leg
	 * axis and may switch to the outer-angle distance; reads and updates lastWindVector, so
	 * results depend on earlier calls for the same leg.
	 */
	private void calculateDistanceForSailing(int nextControlIndex, 
			Date date, 
			IPosition currentControlPassingPosition,
			IControl nextControl,
			ICoordinate nextMark1LocationProj, 
			ICoordinate newLocation,
			ICoordinate nextControlPointLocationProj, 
			ICoordinate nextControlPoint2LocationProj,
			double windDir){
		
		final ICoordinate currentControlPassingLocation =  geoToProj(currentControlPassingPosition);

		// restart the wind vector when heading to a new control
		if(lastNextControlIndex != nextControlIndex) {
			// A new leg starts smoothing from the raw leg vector, so the fade does not blend in
			// the previous leg's direction.
			lastWindVector = POSITION_FACTORY.createCoordinate(nextMark1LocationProj.getX()-currentControlPassingLocation.getX(), nextMark1LocationProj.getY()-currentControlPassingLocation.getY());
		}
		
		// angle between wind and control
		double segmentAngle = Math.atan2(
				nextMark1LocationProj.getX()-currentControlPassingLocation.getX(), 
				nextMark1LocationProj.getY()-currentControlPassingLocation.getY()) - windDir;
		// Catches angles near a full turn, e.g. segmentAngle -6.2 gives about 0.083, below the π/8
		// cutoff.
		double windIncompatibilityAngle = Math.abs(Math.abs(segmentAngle) - 2*Math.PI);
		double cutoff = Math.PI / 8;		

		double correctedAngle = 0;
		// The angle is used only with a confident estimator and a leg within 22.5° of the wind;
		// otherwise it is 0 and the leg vector stays unrotated with factor 1.
		if(windDirectionEstimator != null && windDirectionEstimator.getWindConfidence() > 0
				&& (Math.abs(segmentAngle) < cutoff || windIncompatibilityAngle < cutoff)) {
			// keep the segment angle only when the leg is close to the wind direction
			correctedAngle = segmentAngle;
		}

		double legDistance = nextMark1LocationProj.distance(currentControlPassingLocation);
		// Example: correctedAngle 0.3 rad gives cos 0.955 and a factor of about 1.047; if both
		// locations coincide, legDistance is 0 and the factor is NaN.
		double segmentDistance = legDistance/Math.cos(correctedAngle);
		double correctionFactor = segmentDistance/legDistance;
		
		ICoordinate windVector = POSITION_FACTORY.createCoordinate(nextMark1LocationProj.getX()-currentControlPassingLocation.getX(), nextMark1LocationProj.getY()-currentControlPassingLocation.getY());
		
		// rotate the vector by the corrected angle and scale it by the correction factor
		ICoordinate currWindVector = POSITION_FACTORY.createCoordinate ((windVector.getX()*Math.cos(correctedAngle)-windVector.getY()*Math.sin(correctedAngle))*correctionFactor, 
							   							    (windVector.getX()*Math.sin(correctedAngle)+windVector.getY()*Math.cos(correctedAngle))*correctionFactor);
		// apply fading to protect against random data
		currWindVector = POSITION_FACTORY.createCoordinate(
				lastWindVector.getX() * (1-FADER_CONSTANT) + currWindVector.getX() * FADER_CONSTANT,
				lastWindVector.getY() * (1-FADER_CONSTANT) + currWindVector.getY() * FADER_CONSTANT
		);
		
		// Vector from the next mark to the competitor.
		ICoordinate markVector = POSITION_FACTORY.createCoordinate(newLocation.getX() - nextMark1LocationProj.getX(),
						       newLocation.getY() - nextMark1LocationProj.getY());
		
		double markVectorLength = Math.sqrt(markVector.getX() * markVector.getX() + markVector.getY() * markVector.getY());

		// Divides by segmentDistance, not the faded vector's length, so the result can fall
		// outside [-1, 1] and is clamped to keep acos defined.
		double markAngleCos = (currWindVector.getX() * markVector.getX() + currWindVector.getY() * markVector.getY())/(segmentDistance * markVectorLength);

		if(markAngleCos < -1 ) markAngleCos = -1;
		else if(markAngleCos > 1 ) markAngleCos = 1;

		double markAngle = Math.acos(markAngleCos);

		// Part of the competitor's offset along the wind axis, and (below) across it.
		double distToMark = Math.abs(Math.cos(markAngle) * markVectorLength) ; // by angle alone
		double distToMark2 = Math.abs(Math.sin(markAngle) * markVectorLength) ; // by angle alone
		// The cross part is larger when the angle lies between 45° and 135°; then the straight
		// distance is scaled by about 0.707, e.g. 200 m becomes 141.4 m.
		if (distToMark2>distToMark){ // too inaccurate, fall back to a 45 degree projection
			distToNextControl = Math.cos(Math.PI/4) * distToNextControl;
		}
		else{
			distToNextControl = distToMark;
		}

		// Needs a control after the next one, since the outer angle is computed toward it.
		if (distToNextControl < METERS_FOR_ADVANCED_RANK && nextControlIndex+1 < controlPassings.size()){

			IPosition nextNextControlPassingPosition = controlPassings.get(nextControlIndex+1).getPosition(date.getTime());
			if(nextNextControlPassingPosition != null) {
				if(nextControl.isMultiple()){
					// The multiple-control variant also takes both control points; the result
					// becomes the new distance to the next control.
					distToNextOuterAngle = rankCalculation.calculateDistToOuterAngle(nextMark1LocationProj, currentControlPassingLocation, newLocation,
							nextControlPointLocationProj, nextControlPoint2LocationProj, geoToProj(nextNextControlPassingPosition),
							distToNextControl);
				}
				else {
					distToNextOuterAngle = rankCalculation.calculateDistToOuterAngle(nextMark1LocationProj, currentControlPassingLocation, newLocation,
							geoToProj(nextNextControlPassingPosition), distToNextControl, null);
				}
				distToNextControl = distToNextOuterAngle;
			}
		}

		// Stored for smoothing on the next call.
		lastWindVector = currWindVector;
	}
	
	private void setRaceStartTime() {
		// Set the correct Time in the result panel depending upon start time type
		switch (getStartTimeType()) {
		case Individual:
			long tmpCompetitorTime = super.competitor.getStartTime();		
			setStartTime(tmpCompetitorTime > 0 ? tmpCompetitorTime : 0);			
			break;
		case RaceStart:
			long tmpRaceTime =  eventRaceData.getTimer().getRaceStartTime();
			setStartTime(tmpRaceTime > 0 ? tmpRaceTime : 0);					
			break;
		case FirstControl:
			if (controlPassings != null && controlPassings.size() > 1 && controlPassings.get(0).getPassingTime() != null) {
				setStartTime(controlPassings.get(0).getPassingTime().getTime());										
			} else {
				setStartTime(0);
			}
			break;
		}
		
	}
	
	public int compareTo(ISailingResultItem result) {
		return compareToCanEqual(result);
	}

	/**
	 * A negative result ranks this item ahead of result; the same competitor id always gives 0.
	 */
	public int compareToCanEqual(ISailingResultItem result) {
		if(getCompetitor().getId().equals(result.getCompetitor().getId())) {
                    return 0;
		}
		// A finished competitor ranks ahead of an unfinished one; two finished ones compare total
		// time for individual or first-control starts, otherwise finish time.
		if (getFinishTime() > 0) { 
			if (result.getFinishTime() <= 0) {
				return -1; 
			} else if (getStartTimeType() == StartTimeType.Individual || getStartTimeType() == StartTimeType.FirstControl) {
				long total_time = getTotalTime();
                long rhs_total_time = result.getTotalTime();
				if (total_time > rhs_total_time) {
					return 1;
				} else if (total_time == rhs_total_time) {
					return 0;
				} else {
					return -1;
				}
            } else {
				if (getFinishTime() > result.getFinishTime()) {
					return 1;
				} else if (getFinishTime() == result.getFinishTime()) {
					return 0;
				} else {
					return -1;
				}
			}
		} else if (result.getFinishTime() > 0) { 
			// *this* didn't finish yet, but result is done; so *this* is behind
			return 1;
		}
		// At this point, both *this* and result haven't finished yet; we compare the
		// latest passed control, the distance to finish, the start time and the name,
		// in that order, with decreasing priority.
		
		// the latest passed control is only compared when the race start is shared
		if(StartTimeType.RaceStart == getStartTimeType()) {
			// A higher latest passed control ranks ahead.
			if (getLatestPassedControlPointIndex() < result.getLatestPassedControlPointIndex()) {
				return 1;			
			} else if (getLatestPassedControlPointIndex() > result.getLatestPassedControlPointIndex()) {
				return -1;
			}
		}

		// else: same index
		double myDist = getDistToFinish();
		// An unknown distance counts as the largest, so it sorts last.
		if (Double.isNaN(myDist)) {
			myDist = Double.MAX_VALUE;
		}
		double resultDist = result.getDistToFinish();
		if (Double.isNaN(resultDist)) {
			resultDist = Double.MAX_VALUE;
		}
		if (myDist == Double.MAX_VALUE && resultDist == Double.MAX_VALUE && getStartTime() > 0 && result.getStartTime() > 0) {
			// They have infinite distances, but finite start times, this is cumulative scoring, so we need to consider start times for ranking
			return (int)(getStartTime() - result.getStartTime());
		}
		if (myDist != resultDist) {
			return Double.compare(myDist, resultDist);
		}
		// else both distances are equal
		return (getCompetitor().getName().compareTo(result.getCompetitor().getName()));
	}

	@Override
	public int compareTo(IResultItem row) {
		// Other item types compare as equal.
		if(row instanceof SailingResultItem){
			return compareTo((SailingResultItem) row);
		}
		return 0;
	}

	@Override
	public double getDistBehindHandicap() {
		return distBehindHandicap;
	}

	@Override
	public double getCourseTimeHandicap() {
		return courseTimeHandicap;
	}

	public void setDistBehindHandicap(double value) {
		this.distBehindHandicap = value;
	}

	public void setCourseTimeHandicap(double courseTimeHandicap) {
		this.courseTimeHandicap = courseTimeHandicap;
	}
	
	@Override
	public long getCurrentTime(){
		// Example: start 1000 ms and latestTime 61000 ms give 60000; no passings, no start time or
		// a date before the start give 0.
		if ((controlPassings == null) || (getStartTime() <= 0)){
			return 0;
		}
		
		if (latestTime < getStartTime()){
			return 0;
		}

		return latestTime - getStartTime();
	}

	public double getVmgInKmh() {
		return vmgInKmh;
	}

	public double getVmgInKmh30sAverage() {
		return vmgInKmh30sAverage;
	}
}
