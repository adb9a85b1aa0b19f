package com.gallato.util.lib.api;

public class GeometricUtils {

	/**
	 * Length of the vector's projection onto a line; angles in radians.
	 */
	public static double projectVectorOntoLine(double lineAngleRad, double vectorAngleRad, double vectorLength) {
		return vectorLength * Math.cos(vectorAngleRad - lineAngleRad);
	}
}
