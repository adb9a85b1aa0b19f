package com.gallato.util.lib.api;

public class LatLonUtils {
    /**
     * Writes the hemisphere letter, whole degrees, whole minutes, and the minute fraction in
     * ten-thousandths. For example, -12.5 gives "S12.30.0000".
     */
    public static String toLatitude(final double lat) {
        final double fullDegrees = Math.abs(lat); //degrees as a double with fractions
        final int iDeg = (int) Math.floor(fullDegrees);
        final double fullMinutes = (fullDegrees - iDeg) * 60;
        final int iMin = (int) Math.floor(fullMinutes);
        final int sec = (int) Math.round((fullMinutes - iMin) * 10000);
        return String.format("%s%1d.%02d.%04d", lat >= 0 ? "N" : "S", iDeg, iMin, sec);
    }

    /**
     * Same layout as toLatitude, using E or W.
     */
    public static String toLongitude(final double lon) {
        final double fullDegrees = Math.abs(lon); //degrees as a double with fractions
        final int iDeg = (int) Math.floor(fullDegrees);
        final double fullMinutes = (fullDegrees - iDeg) * 60;
        final int iMin = (int) Math.floor(fullMinutes);
        final int sec = (int) Math.round((fullMinutes - iMin) * 10000);
        return String.format("%s%1d.%02d.%04d", lon >= 0 ? "E" : "W", iDeg, iMin, sec);
    }

}
