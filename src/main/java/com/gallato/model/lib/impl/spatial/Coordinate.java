/*
 * Holds an immutable point with x, y, height z and measure m, and measures planar distances from
 * it using only x and y.
 */
package com.gallato.model.lib.impl.spatial;

import com.gallato.model.lib.api.spatial.ICoordinate;
import com.vividsolutions.jts.geom.LineSegment;

/**
 * A plane point with height z and measure m; distances are planar in x and y.
 */
public class Coordinate implements ICoordinate {
	private final double x;
	private final double y;
	private final double z;
	private final double m;

	public Coordinate(double x, double y) {
		// Height and measure are NaN when not given.
		this(x, y, Double.NaN, Double.NaN);
	}

	public Coordinate(double x, double y, double z, double m) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.m = m;
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public double getZ() {
		return z;
	}

	@Override
	public double getM() {
		return m;
	}

	@Override
	public double distance(ICoordinate other) {
		// The square root of distanceSq; from (0,0) to (3,4) it gives 5.
		return Math.sqrt(distanceSq(other));
	}

	@Override
	public double distance(ICoordinate segmentStart, ICoordinate segmentEnd) {
		// Builds a JTS segment from the two ends' x and y and returns this point's distance to the
		// nearest point of that segment, not of the infinite line.
		return new LineSegment(segmentStart.getX(), segmentStart.getY(), segmentEnd.getX(), segmentEnd.getY())
				.distance(new com.vividsolutions.jts.geom.Coordinate(x, y));
	}

	@Override
	public double distanceSq(ICoordinate other) {
		double dx = x - other.getX();
		double dy = y - other.getY();
		return dx * dx + dy * dy;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
