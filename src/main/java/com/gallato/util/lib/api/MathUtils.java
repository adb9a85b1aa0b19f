/*
 * Floating-point helpers for a floored remainder and for interpolating compass directions in
 * degrees.
 */
package com.gallato.util.lib.api;

public class MathUtils
{
	public static double remainder(double a, double b)
	{
		// The result takes the sign of b, so remainder(-30, 360) = -30 - 360 * floor(-0.083) =
		// 330.
		return a - b * Math.floor(a / b);
	}

	/**
	 * Shifts dir1 by 360 when the two directions differ by more than 180, so the blend goes the
	 * short way across 0/360. For example, dir1 350, dir2 10 and ratio 0.25 give 0.75 * -10 + 0.25
	 * * 10 = -5, which becomes 355.
	 */
	public static double interpolate_direction(double dir1, double dir2, double ratio)
	{
		final double diff = dir1 - dir2;
		double result;
		if (diff > 180)
		{
			//subtract 360 from dir1
			result = (1 - ratio)*(dir1 - 360) + ratio * dir2;
			if (result < 0) result += 360;
		}
		else if (diff < -180)
		{
			//add 360 to dir1
			result = (1 - ratio)*(dir1 + 360) + ratio * dir2;
			if (result > 360) result -= 360;
		}
		else
		{
			result = (1 - ratio)*dir1 + ratio * dir2;
		}
		return result;
	}
}
