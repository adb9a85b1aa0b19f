/*
 * Formats decimal degrees as a hemisphere letter followed by whole degrees, minutes and
 * ten-thousandths of a minute, separated by dots.
 */
package com.gallato.util.lib.api;

public class LatLonUtils {
    public static String toLatitude(final double lat) {
        final double fullDegrees = Math.abs(lat); //degrees as a double with fractions
        // 600000 is 60 minutes times 10000. Rounding once here lets a carry reach the minutes and
        // degrees, so 0.99999999 becomes 1 degree 0 minutes, not 60 minutes.
        final long total = Math.round(fullDegrees * 600000); //ten-thousandths of a minute
        final int iDeg = (int) (total / 600000);
        final double fullMinutes = (total % 600000) / 10000.0;
        final int iMin = (int) Math.floor(fullMinutes);
        final int minuteTenThousandths = (int) (total % 10000);
        // For 12.5, total is 7500000, which gives "N12.30.0000". The letter uses the unrounded
        // sign, so -0.0 prints as N.
        return String.format("%s%1d.%02d.%04d", lat >= 0 ? "N" : "S", iDeg, iMin, minuteTenThousandths);
    }

    /**
     * Same steps as toLatitude, with E for non-negative values and W for negative ones.
     */
    public static String toLongitude(final double lon) {
        final double fullDegrees = Math.abs(lon); //degrees as a double with fractions
        final long total = Math.round(fullDegrees * 600000); //ten-thousandths of a minute
        final int iDeg = (int) (total / 600000);
        final double fullMinutes = (total % 600000) / 10000.0;
        final int iMin = (int) Math.floor(fullMinutes);
        final int minuteTenThousandths = (int) (total % 10000);
        return String.format("%s%1d.%02d.%04d", lon >= 0 ? "E" : "W", iDeg, iMin, minuteTenThousandths);
    }

}
