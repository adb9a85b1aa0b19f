/*
 * Turns a result item into display strings for a competitor's leaderboard row. Each getter asks
 * one shared static column instance for its raw value and then reformats it: distances get a unit
 * and a fixed number of decimals, speeds get a unit suffix, and gap values are filled into format
 * strings from resources. The two speed getters read the event's DefaultSpeedUnits parameter on
 * every call. They set that unit on their shared column before reading the value, so the setter
 * must run before getValue. Several getters catch failures and fall back to the raw text or "n/a"
 * rather than throwing.
 */
package com.gallato.androidlib.map.leaderboard;

import android.util.Log;

import com.gallato.androidlib.App;
import com.gallato.androidlib.R;
import com.gallato.androidlib.api.ApiHelper;
import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.calculation.lib.impl.column.ColumnCompetitorName;
import com.gallato.calculation.lib.impl.column.ColumnCompetitorNationality;
import com.gallato.calculation.lib.impl.column.ColumnCompetitorOffset;
import com.gallato.calculation.lib.impl.column.ColumnCompetitorSpeed;
import com.gallato.calculation.lib.impl.column.ColumnRowNumber;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorBoatAfter;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorBoatAfterHandicap;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorBoatDistFinish;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorBoatSpeed;
import com.gallato.model.lib.api.event.ICompetitor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CompetitorLeaderboardDataProvider {

    private static final String MIN_SEC_100M = "/100m";
    private static final String MIN_KM = "/km";
    private static final String KM_H = "Km/h";
    private static final String KT = "kt";
    private static final String METERS = "m";
    private static final String KILOMETERS = "km";
    private static final String FIN = "fin";
    private static final String N_A = "n/a";

    private static final String DASH = "-";

    private static final DecimalFormat metersFormat;
    private static final DecimalFormat kilometersFormat;

    /**
     * Both format strings are read once, when the class is initialized, so App.RESOURCES must
     * already be usable the first time any member of this class is touched.
     */
    private static final String boatAfterFormat =
            App.RESOURCES.getString(R.string.leaderboard_boat_after_format);
    private static final String boatAfterHandicapFormat =
            App.RESOURCES.getString(R.string.leaderboard_boat_after_handicap_format);

    private static final String DEFAULT_SPEED_UNITS = "DefaultSpeedUnits";

    private static final ColumnCompetitorBoatSpeed columnBoatSpeed =
            new ColumnCompetitorBoatSpeed();
    static final ColumnCompetitorName columnName = new ColumnCompetitorName();
    private static final ColumnCompetitorBoatAfter columnBoatAfter =
            new ColumnCompetitorBoatAfter();
    private static final ColumnCompetitorBoatDistFinish columnBoatDistFinish =
            new ColumnCompetitorBoatDistFinish("", 0, IColumnData.OffsetIn.meters, "");
    private static final ColumnCompetitorBoatAfterHandicap columnBoatAfterHandicap =
            new ColumnCompetitorBoatAfterHandicap();
    private static final ColumnCompetitorNationality columnNationality =
            new ColumnCompetitorNationality();
    static final ColumnCompetitorShortName columnShortName =
            new ColumnCompetitorShortName();
    static final ColumnRowNumber columnPosition =
            new ColumnRowNumber();
    private static final ColumnCompetitorOffset columnTravelledDistance =
            new ColumnCompetitorOffset(IColumnData.OffsetIn.km, "");
    private static final ColumnCompetitorSpeed columnCompetitorSpeed =
            new ColumnCompetitorSpeed(IColumnData.SpeedIn.KmH);

    static {
        // A fixed '.' separator keeps output such as "12.30" the same on every device locale;
        // meters print as whole numbers (1234.6 gives "1235") and kilometers with two decimals
        // (12.3 gives "12.30").
        DecimalFormatSymbols symbol = new DecimalFormatSymbols();
        symbol.setDecimalSeparator('.');
        metersFormat = new DecimalFormat("0", symbol);
        kilometersFormat = new DecimalFormat("0.00", symbol);
    }

    public static String getRacePosition(IResultItem item) {
        // String.valueOf accepts any object, so a non-String position value is still turned into
        // text.
        return String.valueOf(columnPosition.getValue(item));
    }

    public static String getFullName(IResultItem item) {
        // The cast expects the column to yield a String; any other type throws ClassCastException.
        return (String) columnName.getValue(item);
    }

    public static String getTravelledDistance(IResultItem item) {
        // The column is built with OffsetIn.km, so the text is parsed as kilometers and converted
        // to meters: "3.5" gives 3500 and prints "3500m", while "12.3" gives 12300, which is 10000
        // or more, and prints "12.30km". Text that does not parse is returned unchanged.
        String d = columnTravelledDistance.getValue(item).toString();
        try {
            double dist = Double.parseDouble(d);
            double meters = dist * 1000;
            if (meters < 10000) {
                d = metersFormat.format(meters) + METERS;
            } else {
                d = kilometersFormat.format(meters / 1000) + KILOMETERS;
            }
        } catch (Exception e) {}
        return d;
    }

    public static String getCompetitorSpeed(IResultItem item) {
        try {
            // KmH is the default handed to parseSpeed here. Any exception, including from reading
            // the event parameters, is logged and shown as "n/a".
            IColumnData.SpeedIn sIn =
                    columnCompetitorSpeed.parseSpeed(App.getEventData().getParameters()
                            .getParameter(DEFAULT_SPEED_UNITS, ""), IColumnData.SpeedIn.KmH);
            columnCompetitorSpeed.setSpeedIn(sIn);
            return columnCompetitorSpeed.getValue(item).toString();
        } catch (Exception e) {
            Log.e("getCompetitorSpeed", "Error calculating competitor's speed", e);
            return N_A;
        }
    }

    public static String getBoatSpeed(IResultItem item) {
        String speedSufix = "";
        try {
            // Knots is the default here. The chosen unit picks the suffix, and an enum value
            // without a case in the switch leaves the suffix empty.
            IColumnData.SpeedIn sIn =
                    columnBoatSpeed.parseSpeed(App.getEventData().getParameters()
                            .getParameter(DEFAULT_SPEED_UNITS, ""), IColumnData.SpeedIn.Knots);
            switch (sIn) {
                case KmH:
                    speedSufix = KM_H;
                    break;
                case Knots:
                    speedSufix = KT;
                    break;
                case MinSec100m:
                    speedSufix = MIN_SEC_100M;
                    break;
                case MinKm:
                    speedSufix = MIN_KM;
                    break;
            }
            columnBoatSpeed.setSpeedIn(sIn);
            String sOut = columnBoatSpeed.getValue(item).toString();
            // The placeholders "-" and "fin" (compared in any case, so "FIN" matches) are returned
            // without a unit. Other values get the suffix, for example "5.2" in knots becomes
            // "5.2kt".
            if (DASH.equals(sOut))
                return sOut;
            if (FIN.equals(sOut.toLowerCase(Locale.ENGLISH)))
                return sOut;

            return sOut + speedSufix;
        } catch (Exception e) {
            Log.e("getCompetitorSpeed", "Error calculating boat speed", e);
        }
        return N_A;
    }

    public static String getBoatAfter(IResultItem item) {
        // The column value is the only argument filled into the resource pattern.
        return String.format(boatAfterFormat, columnBoatAfter.getValue(item));
    }

    public static String getBoatDistFinish(IResultItem item) {
        String d = columnBoatDistFinish.getValue(item).toString();
        boolean isKm = false;
        // "km" is checked first because it also contains "m". The unit is cut from the end of the
        // text, so "1.5km" becomes "1.5" and then "1.50km", and "250m" becomes "250" and then
        // "250m". Text that does not parse is returned as the stripping step left it.
        if (d.contains(KILOMETERS)) {
            isKm = true;
            d = d.substring(0, d.length() - 2);
        } else if (d.contains(METERS)) {
            d = d.substring(0, d.length() - 1);
        }
        try {
            double dist = Double.parseDouble(d);
            if (isKm)
                d = kilometersFormat.format(dist) + KILOMETERS;
            else
                d = metersFormat.format(dist) + METERS;
        } catch (Exception e) {}
        return d;
    }

    public static String getBoatAfterHandicap(IResultItem item) {
        return String.format(boatAfterHandicapFormat, columnBoatAfterHandicap.getValue(item));
    }

    public static String getNationality(IResultItem item) {
        // The cast expects the column to yield a String.
        return (String) columnNationality.getValue(item);
    }

    public static String getShortName(IResultItem item) {
        return (String) columnShortName.getValue(item);
    }

    public static int getColor(ICompetitor competitor) {
        // The competitor's stored color is turned into an int color code by
        // ApiHelper.getColorCode.
        return ApiHelper.getColorCode(competitor.getColor());
    }
}
