package com.gallato.calculation.lib.impl.data;

import static com.gallato.calculation.lib.impl.data.RaceFixture.MINUTE;
import static com.gallato.calculation.lib.impl.data.RaceFixture.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gallato.calculation.lib.api.CalculationLocator;
import com.gallato.calculation.lib.api.SportType;
import com.gallato.calculation.lib.api.attachments.PositionAttachments;
import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.ICompetitorControlPassingInfo;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IMovingControl;
import com.gallato.calculation.lib.api.data.IRaceData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.api.data.IRouteResultItem;
import com.gallato.calculation.lib.api.data.ISailingResultItem;
import com.gallato.calculation.lib.api.leaderline.ILeaderLine;
import com.gallato.calculation.lib.impl.subscription.SailingDataSubscriber;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.data.IPosition;
import com.gallato.model.lib.api.event.EventType;
import com.gallato.model.lib.api.spatial.ICoordinate;
import com.gallato.wind.lib.api.IWindDirectionEstimator;
import com.gallato.wind.lib.api.WindAttachments;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A race's calculations, from its params file through the data the subscribers feed.
 */
public class RaceCalculationTest {

	private final RaceFixture race = new RaceFixture();

	@Test
	public void paramsFileBecomesEventData() throws Exception {
		IEventData eventData = race.load(EventType.SAILING);

		assertEquals(SportType.SAILING, eventData.getSportType());
		// the projection is in meters, centred on the race's extent
		ICoordinate centre = eventData.getMapProj().geoToProj(10.0005, 54.005);
		assertEquals(0, centre.getX(), 0.5);
		assertEquals(0, centre.getY(), 0.5);
		assertEquals(1112, eventData.getMapProj().geoToProj(10.0, 54.01).getY()
				- eventData.getMapProj().geoToProj(10.0, 54.0).getY(), 2);
		// the timer replays the race from its tracking start
		assertEquals(START, eventData.getTimer().getRaceStartTime());
		assertEquals(START - 10 * MINUTE, eventData.getTimer().getCurrentTime());
		// single-class mode: everyone in the default class, which has the result list
		assertEquals(1, eventData.getCompetitorClassesMap().size());
		assertSame(eventData.getCompetitorClassesMap().getDefaultClass(), race.boat(race.anna).getCompetitorClass());
		assertTrue(eventData.getCompetitorClassesMap().getDefaultResultList() != null);
		assertEquals("Anna Berg", race.boat(race.anna).getName());
		assertEquals(2, eventData.getCompetitorList().size());
		assertEquals(3, eventData.getControls().size());
		assertTrue(eventData.getDataSubscriber() instanceof SailingDataSubscriber);

		IRaceData raceData = eventData.getRaceData();
		assertEquals("Race 1", raceData.getRace().getName());
		assertEquals(UUID.fromString(race.route), raceData.getDefaultRoute().getId());
		assertTrue(raceData.getCompetitorMarksPassedMap().get(UUID.fromString(race.carl)) instanceof ISailingResultItem);

		RaceFixture run = new RaceFixture();
		IEventData routeSport = run.load(EventType.ROUTE_SPORT);
		assertEquals(SportType.ROUTE_SPORT, routeSport.getSportType());
		assertTrue(routeSport.getRaceData().getCompetitorMarksPassedMap()
				.get(UUID.fromString(run.anna)) instanceof IRouteResultItem);
	}

	@Test
	public void positionAtAnyTimeComesThroughTheFilters() throws Exception {
		race.load(EventType.SAILING);
		race.fix(race.anna, START, 10.0, 54.0, 10, 0, 0);
		race.fix(race.anna, START + 20000, 10.0, 54.001, 20, 0, 0);
		// a spike 5 km away, then the boat back on its track
		race.fix(race.anna, START + 30000, 10.0, 54.05, 20, 0, 0);
		race.fix(race.anna, START + 40000, 10.0, 54.002, 20, 0, 0);

		assertNull(race.boat(race.anna).getGPS(START - 1000));
		IPosition between = race.boat(race.anna).getGPS(START + 5000);
		assertEquals(54.00025, between.getLatitude(), 1e-9);
		assertEquals(12.5, between.getSpeed(), 1e-9);
		assertEquals(START + 5000, between.getTimestamp());
		assertTrue(PositionAttachments.isInterpolated(between));
		// the distance sailed since the start
		assertEquals(111.2 / 4, between.getM(), 0.5);
		assertEquals(54.0015, race.boat(race.anna).getGPS(START + 30000).getLatitude(), 1e-9);
		assertEquals(54.002, race.boat(race.anna).getGPS(START + 50000).getLatitude(), 1e-9);
	}

	/**
	 * Anna, 7 m east of the course axis, rounds the windward mark after 10 minutes and heads for
	 * the finish; Carl is still beating to the mark at 78 m a minute.
	 */
	private void sailTheFirstLegs() {
		race.layCourse();
		for (int minute = 0; minute <= 12; minute++) {
			double annaLat = minute <= 10 ? 54.0 + minute * 0.001 : 54.01 - (minute - 10) * 0.001;
			double annaLon = 10.0001 + Math.max(0, minute - 10) * 0.0001;
			race.fix(race.anna, START + minute * MINUTE, annaLon, annaLat, 6.7, minute < 10 ? 0 : 176, 0);
			race.fix(race.carl, START + minute * MINUTE, 10.0, 54.0 + minute * 0.0007, 4.7, 0, 0);
		}
		race.passings(race.anna, race.start, START, race.windward, START + 10 * MINUTE);
		race.passings(race.carl, race.start, START);
	}

	@Test
	public void sailingResultsRankByProgressAlongTheCourse() throws Exception {
		IEventData eventData = race.load(EventType.SAILING, "ResultColumn1Type:RowNumber", "ResultColumn2Type:Ini",
				"ResultColumn3Type:BoatDistFinish", "ResultColumn4Type:BoatAfter", "ResultColumn5Type:OffsetTimeAfter");
		sailTheFirstLegs();
		race.tick(START + 12 * MINUTE);

		List<IResultItem> results = eventData.getCompetitorClassesMap().getDefaultResultList().getResults();
		ISailingResultItem anna = (ISailingResultItem) results.get(0);
		ISailingResultItem carl = (ISailingResultItem) results.get(1);
		assertSame(race.boat(race.anna), anna.getCompetitor());
		assertEquals(1, anna.getLatestPassedControlPointIndex());
		assertEquals(3, anna.getControlsPassed().size());
		// Anna is 2 minutes from the windward mark towards the finish, Carl 178 m below the mark
		assertEquals(891, anna.getDistToFinish(), 5);
		assertEquals(178 + 1114, carl.getDistToFinish(), 5);
		assertEquals(carl.getDistToFinish() - anna.getDistToFinish(), carl.getDistBehind(), 1e-9);

		List<ICompetitorControlPassingInfo> windward = eventData.getRaceData().getControlPassingInfoList(null, 1);
		assertSame(anna.getCompetitor(), windward.get(0).getCompetitor());
		assertEquals(1, windward.get(0).getPos());
		assertEquals(10 * MINUTE, windward.get(0).getLegTime());
		assertEquals(2, windward.get(1).getPos());

		assertEquals("[1, AB, " + Math.round(anna.getDistToFinish()) + "m, 0m, -]", rowText(eventData, anna));
		// Carl is where Anna was 3 min 36 s ago
		assertEquals("[2, CD, " + Math.round(carl.getDistToFinish()) + "m, " + Math.round(carl.getDistBehind())
				+ "m, 00:03:36]", rowText(eventData, carl));
	}

	private static String rowText(IEventData eventData, IResultItem row) {
		List<String> cells = new ArrayList<String>();
		for (IColumnData column : eventData.getCompetitorClassesMap().getDefaultResultList().getColumnData()) {
			cells.add(column.getValue(row).toString());
		}
		return cells.toString();
	}

	/**
	 * Positions along the route as the route subscriber feeds them: the offset is the distance
	 * along the route.
	 */
	private void runAlongTheRoute(String boat, long seconds, double offset) {
		race.fix(boat, START + seconds * 1000, 10.0, 54.0 + offset / 111200, 18, 0, offset);
	}

	/** With a third runner in the class: ranked from the first update that finds them running. */
	@Test
	public void routeResultsRankByDistanceAlongTheRoute() throws Exception {
		String dora = UUID.randomUUID().toString();
		IEventData eventData = race.load(EventType.ROUTE_SPORT, "Comp3uuid:" + dora, "Comp3name:Dora Eng",
				"Comp3ClassUUID:" + race.dinghy, "Comp3RouteUUID:" + race.route);
		race.layCourse();
		for (int minute = 0; minute <= 8; minute++) {
			runAlongTheRoute(race.anna, minute * 60, Math.min(minute * 300, 2400));
			runAlongTheRoute(race.carl, minute * 60, minute * 250);
			runAlongTheRoute(dora, minute * 60, minute * 200);
		}
		race.tick(START + 4 * MINUTE);

		List<IResultItem> results = eventData.getCompetitorClassesMap().getDefaultResultList().getResults();
		assertSame(race.boat(race.anna), results.get(0).getCompetitor());
		for (int i = 0; i < 3; i++) {
			assertEquals(i + 1, results.get(i).getStandingNo());
		}
		assertEquals(2226 - 1200, results.get(0).getDistToFinish(), 1e-9);
		assertEquals(2226 - 1000, results.get(1).getDistToFinish(), 1e-9);

		// Anna crosses the finish (2226 m) between 7 and 8 minutes
		race.tick(START + 8 * MINUTE);
		assertEquals(START + 7 * MINUTE + (long) (60000 * 126 / 300.0), race.boat(race.anna).getFinishTime());
		assertEquals(0, results.get(0).getDistToFinish(), 1e-9);
		assertSame(race.boat(race.anna), eventData.getRaceData().getLeader().getCompetitor());
	}

	@Test
	public void leaderLineCrossesTheLegAtTheLeader() throws Exception {
		IEventData eventData = race.load(EventType.SAILING);
		sailTheFirstLegs();
		race.tick(START + 5 * MINUTE);

		ILeaderLine leaderLine = CalculationLocator.getLeaderLineFactory().createLeaderLine(eventData.getRaceData(),
				eventData.getRaceData().getRace().getDefaultRoute());
		assertTrue(leaderLine.calculate(eventData.getMapProj(), START + 5 * MINUTE));
		// Anna leads, halfway up the leg to the windward mark; the line runs east-west through her,
		// centred on the leg
		ICoordinate anna = eventData.getMapProj().geoToProj(race.boat(race.anna).getCurrentGPS());
		ICoordinate startMark = eventData.getMapProj().geoToProj(10.0, 54.0);
		assertEquals(startMark.getX(), leaderLine.getLineCenterPoint().getX(), 1e-6);
		assertEquals(anna.getY(), leaderLine.getLineCenterPoint().getY(), 1e-6);
		assertEquals(anna.getY(), leaderLine.getPoint1().getY(), 1e-6);
		assertEquals(anna.getY(), leaderLine.getPoint2().getY(), 1e-6);
		assertEquals(2 * 556, Math.abs(leaderLine.getPoint2().getX() - leaderLine.getPoint1().getX()), 2);
	}

	/**
	 * A start line from the start mark to a pin 65 m east and 56 m north: its angle to the first
	 * leg, which the gate's label shows in course laying mode.
	 */
	@Test
	public void aGateTellsItsAngleToTheLeg() throws Exception {
		IEventData eventData = race.load(EventType.SAILING, "ControlPoint1HasTwoPoints:1",
				"ControlPoint1Mark2Lat:54.0005", "ControlPoint1Mark2Lon:10.001");
		IMovingControl startLine = eventData.getControl(UUID.fromString(race.start));
		eventData.getRaceData().processControlPointPosition(startLine, ModelLocator.getPositionFactory()
				.createPosition(10.001, 54.0005, 0, 0, 0, 0, START - 10 * MINUTE), 1);
		race.layCourse();

		// the line bears 49.6 degrees and the leg 358.3, so the line is 38.7 degrees off square
		assertEquals(38.7, startLine.getLegAngle(), 0.5);
	}

	@Test
	public void routeRaceGroupsCompetitorsCloseInTime() throws Exception {
		IEventData eventData = race.load(EventType.ROUTE_SPORT);
		race.layCourse();
		long[] carl = { 0, 250, 550, 850, 900, 950, 1000 };
		for (int minute = 0; minute <= 6; minute++) {
			runAlongTheRoute(race.anna, minute * 60, minute * 300);
			runAlongTheRoute(race.carl, minute * 60, carl[minute]);
		}
		race.tick(START + 2 * MINUTE);
		race.tick(START + 3 * MINUTE);
		// Carl is 10 s behind Anna
		assertEquals("Group 1", eventData.getRaceData().getCompetitorMarksPassedMap()
				.get(UUID.fromString(race.carl)).getGroup().getName());
		assertEquals("Group 1", eventData.getRaceData().getCompetitorMarksPassedMap()
				.get(UUID.fromString(race.anna)).getGroup().getName());

		// Carl slows down and falls 160 s behind: each is a group of one
		race.tick(START + 6 * MINUTE);
		assertEquals("Carl Dahl", eventData.getRaceData().getCompetitorMarksPassedMap()
				.get(UUID.fromString(race.carl)).getGroup().getName());
		assertEquals("Anna Berg", eventData.getRaceData().getCompetitorMarksPassedMap()
				.get(UUID.fromString(race.anna)).getGroup().getName());
	}

	@Test
	public void windIsEstimatedFromTheBoatsCourses() throws Exception {
		IEventData eventData = race.load(EventType.SAILING, "WindEstimator:1");
		race.layCourse();
		IWindDirectionEstimator wind = WindAttachments.getWindDirectionEstimator(eventData.getRaceData());
		assertTrue(wind.isWindApplicable(eventData));
		// the course axis, the first leg to the north, until boats are seen beating
		assertEquals(0, wind.getWindDirection());
		assertEquals(-1, wind.getWindConfidence());

		// on the first leg Anna sails a course of 40 degrees, Carl one of 310
		for (int second = 0; second <= 180; second += 10) {
			race.fix(race.anna, START + second * 1000, 10.0 + second * 0.00001, 54.0 + second * 0.00001, 10, 40, 0);
			race.fix(race.carl, START + second * 1000, 10.0 - second * 0.00001, 54.0 + second * 0.00001, 10, 310, 0);
		}
		race.passings(race.anna, race.start, START);
		race.passings(race.carl, race.start, START);
		for (int second = 10; second <= 180; second += 10) {
			race.tick(START + second * 1000);
		}
		// the wind bisects the two tacks: 5 degrees west of north
		assertEquals(355, wind.getWindDirection());
		assertEquals(1, wind.getWindConfidence());
	}
}
