package com.gallato.wind.lib.impl;

import static org.junit.Assert.assertEquals;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.ModelLocator;
import com.gallato.wind.lib.api.IWindDirectionEstimator;
import com.gallato.wind.lib.api.WindLocator;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The wind is the bisector of the two tacks of the boats beating upwind, else the course axis.
 */
public class WindDirectionEstimatorTest {

	private final Map<UUID, IResultItem> boats = new HashMap<UUID, IResultItem>();

	private void boat(double heading, int passedControl) {
		IResultItem item = (IResultItem) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IResultItem.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getCurrentPosition":
						return ModelLocator.getPositionFactory().createPosition(10, 54, 0, 3, heading, 0, 0);
					case "getLatestPassedControlPointIndex":
						return passedControl;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		boats.put(UUID.randomUUID(), item);
	}

	@Test
	public void windFromTheTackingBoats() throws Exception {
		IWindDirectionEstimator wind = WindLocator.getWindDirectionEstimatorFactory().createWindDirectionEstimator();
		wind.setCompetitorMarksPassedMap(boats);
		// first leg to the north-east (40 degrees), then back downwind
		wind.setDirections(Math.toRadians(40), new double[] { 0, 180 }, false);
		assertEquals(40, wind.getWindDirection());
		assertEquals(-1, wind.getWindConfidence());

		// one tack only: the axis stays
		boat(80, 0);
		wind.timeChanged(1, 0);
		assertEquals(40, wind.getWindDirection());
		assertEquals(-1, wind.getWindConfidence());

		// tacks at 80 and 20 degrees: the wind is from 50; running boats don't count
		boat(20, 0);
		boat(220, 1);
		for (int i = 0; i < 40; i++) {
			wind.timeChanged(1, i);
		}
		assertEquals(50, wind.getWindDirection());
		assertEquals(1, wind.getWindConfidence());

		for (int i = 0; i < 8; i++) {
			boat(i % 2 == 0 ? 80 : 20, 0);
		}
		wind.timeChanged(1, 0);
		assertEquals(5, wind.getWindConfidence());
	}
}
