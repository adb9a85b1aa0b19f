package com.gallato.calculation.lib.impl;

import static org.junit.Assert.assertEquals;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.spatial.ICoordinate;

import org.junit.Test;

/**
 * Close to a mark, the distance left shrinks as the boat sails round it.
 */
public class RankCalculatorTest {

	private static ICoordinate at(double x, double y) {
		return ModelLocator.getPositionFactory().createCoordinate(x, y);
	}

	@Test
	public void distanceLeftShrinksRoundTheMark() {
		RankCalculator rank = new RankCalculator();
		// a windward mark at (0, 0), reached from the south and left back to the south
		ICoordinate mark = at(0, 0);
		ICoordinate south = at(0, -1000);
		// approaching, and still beside the mark: the distance to the mark
		assertEquals(40, rank.calculateDistToOuterAngle(mark, south, at(0, -40), south, 40, null), 1e-9);
		assertEquals(28, rank.calculateDistToOuterAngle(mark, south, at(40, 0), south, 28, null), 1e-9);
		// going round it: the distance to the outer angle point, as far north of the mark as the boat
		// is from it
		double radius = Math.hypot(28, 28);
		assertEquals(Math.hypot(28, radius - 28),
				rank.calculateDistToOuterAngle(mark, south, at(28, 28), south, 39, null), 1e-9);
		assertEquals(0, rank.calculateDistToOuterAngle(mark, south, at(0, 40), south, 40, null), 1e-9);
		// a straight course leaves no angle to round
		assertEquals(30, rank.calculateDistToOuterAngle(mark, south, at(0, -30), at(0, 1000), 30, null), 1e-9);

		// a gate is rounded at its mark nearer the boat, here the western one
		double leg = Math.hypot(50, 1000);
		assertEquals(Math.hypot(50 * 30 / leg, 30 - 1000 * 30 / leg), rank.calculateDistToOuterAngle(at(0, 0), south,
				at(-50, 30), at(-50, 0), at(50, 0), south, 45), 1e-9);
	}
}
