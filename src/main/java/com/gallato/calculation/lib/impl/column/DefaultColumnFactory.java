/*
 * Builds table column and row definitions from numbered parameter groups, and reports the total
 * width a column set needs. create scans keys such as prefix + "Column1Type" and "Column2Type".
 * For each group it reads the visibility, name, size, distance unit, format and speed unit, then
 * turns the type string into a column through the createColumn overloads. Types the overloads do
 * not recognise give null and are skipped. The width methods add up the column widths, using 240
 * when no column list is available.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.attachments.CompetitorClassAttachments;
import com.gallato.calculation.lib.api.column.IColumnData;
import com.gallato.calculation.lib.api.column.IColumnFactory;
import com.gallato.calculation.lib.api.data.IEventData;
import com.gallato.calculation.lib.api.data.IResultList;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorBoatAfter;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorBoatAfterHandicap;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorBoatDistFinish;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorBoatNextCPDist;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorBoatSpeed;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorCurrentLap;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorHeading;
import com.gallato.calculation.lib.impl.column.sailing.ColumnCompetitorRowingAfter;
import com.gallato.model.lib.api.event.ICompetitorClass;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.util.ArrayList;
import java.util.List;

public class DefaultColumnFactory implements IColumnFactory {

	/**
	 * Keys are built as prefix + "Column" + index + suffix, for example prefix + "Column3Size".
	 */
	private static final String	COLUMN_PREFIX	= "Column"; //$NON-NLS-1$
	private static final String	TYPE_SUFFIX	= "Type"; //$NON-NLS-1$
	private static final String	VISIBLE_SUFFIX	= "Visible"; //$NON-NLS-1$
	private static final String	NAME_SUFFIX	= "Name"; //$NON-NLS-1$
	private static final String	SIZE_SUFFIX	= "Size"; //$NON-NLS-1$
	private static final String FORMAT_SUFFIX	= "Format"; //$NON-NLS-1$
	private static final String SPEED_AVG_COLUMN_TYPE = "SpeedAvg";
	private static final String SPEED_COLUMN_TYPE = "Speed";
	
	public DefaultColumnFactory() {
	}

	@Override
	public List<IColumnData> createColumns(IParameterSet props, String prefix) {
		return create(props, prefix, COLUMN_PREFIX);
	}

	private List<IColumnData> create(IParameterSet props, String prefix, String constantColumnPrefix) {
		// Returns null, not an empty list, when there is no Type key for group 1.
		if (!props.isParameter(prefix + constantColumnPrefix + "1" + TYPE_SUFFIX)) //$NON-NLS-1$
			return null;

		List<IColumnData> columns = new ArrayList<IColumnData>();
		int i = 1;
		String groupID = prefix + constantColumnPrefix + i;
		// Scanning stops at the first missing index, so with groups 1, 2 and 4 only groups 1 and 2
		// are read.
		while (props.isParameter(groupID + TYPE_SUFFIX)) {

			boolean visible = props.getParameterBoolean(groupID + VISIBLE_SUFFIX, true);
			// Hidden groups are skipped unless the unprefixed key ShowAllColumns is true. The
			// index still advances, so the loop moves on to the next group.
			if ((visible == false) && (props.getParameterBoolean("ShowAllColumns", false) != true)) {
				i++;
				groupID = prefix + constantColumnPrefix + i;
				continue;
			}

			String type = props.getParameter(groupID + TYPE_SUFFIX);
			String name = props.getParameter(groupID + NAME_SUFFIX);

			// The width falls back to 10 when the group has no Size key.
			int size = 10;
			if (props.isParameter(groupID + SIZE_SUFFIX)) {
				size = props.getParameterInt(groupID + SIZE_SUFFIX);
			}

			IColumnData.OffsetIn offsetIn = null;
			String offsetInText = props.getParameter(groupID + "OffsetIn");
			String displayMode = props.getParameter(groupID + FORMAT_SUFFIX);
			// Only km, nm and m are recognised; any other text leaves offsetIn null.
			if (offsetInText != null) {
				if (offsetInText.equals("km"))
					offsetIn = IColumnData.OffsetIn.km;
				if (offsetInText.equals("nm"))
					offsetIn = IColumnData.OffsetIn.nm;
				if (offsetInText.equals("m"))
					offsetIn = IColumnData.OffsetIn.meters;
			}

			// The generic lookup runs first for every type, and the branches below replace its
			// result for types that need extra settings.
			IColumnData columnData = createColumn(type, name, size, offsetIn, displayMode);

			if (type.equals("OffsetTimeAfter")) {
				displayMode = props.getParameter(groupID + FORMAT_SUFFIX);
				// Rebuilt with the format re-read from the same Format key, which gives the same
				// arguments as the generic branch.
				columnData = new ColumnCompetitorOffsetTimeAfter(name, displayMode, size);
			} else if (type.equals(SPEED_COLUMN_TYPE) || type.equals(SPEED_AVG_COLUMN_TYPE)) {
				// The generic lookup has no Speed or SpeedAvg branch and returns null for them, so
				// they are built here. The unit comes from SpeedIn: Knots, MinKm, or km/h for
				// anything else.
				String speedIn = props.getParameter(groupID + "SpeedIn");
				IColumnData.SpeedIn si = IColumnData.SpeedIn.KmH;
				if (speedIn != null) {
					if (speedIn.equals("Knots"))
						si = IColumnData.SpeedIn.Knots;
					if (speedIn.equals("MinKm"))
						si = IColumnData.SpeedIn.MinKm;
				}
				columnData = createColumn(type, name, size, si);
			} else if (type.equals("Indicator")) {
				// Indicator is not in the generic lookup and is built only here, with a trailing
				// argument of 0.
				columnData = new ColumnCompetitorIndicator(name, size, 0);
			}

			if (columnData != null) {
				// The column receives its group prefix and the whole parameter set. Columns that
				// ended up null, such as those of unknown types, are dropped.
				columnData.addCustomProperty(groupID, props);
				columns.add(columnData);
			}

			i++;
			groupID = prefix + constantColumnPrefix + i;
		}
		return columns;
	}
	
	@Override
	public IColumnData createColumn(String type, String name, int size) {
		// Delegates with no distance unit and no display mode.
		return createColumn(type, name, size, null, null);
	}
	
	@Override
	public IColumnData createColumn(String type, String name, int size, IColumnData.OffsetIn offsetIn, String displayMode) {
		// Type names match ignoring case, except ColumnDistFinish.NAME, which must match exactly.
		// An unknown type returns null.
		if (type.equalsIgnoreCase("BoatAfter")) {
			return new ColumnCompetitorBoatAfter(name, size, offsetIn, displayMode);
		} else if (type.equalsIgnoreCase("TimeElapsed")) {
			return new ColumnTimeElapsed(name, size);
		} else if (type.equalsIgnoreCase("RowingAfter")) {
			return new ColumnCompetitorRowingAfter(name, size);
		} else if (type.equalsIgnoreCase("BoatAfterHandicap")) {
			return new ColumnCompetitorBoatAfterHandicap(name, size);
		} else if (type.equalsIgnoreCase("BoatSpeed")) {
			return new ColumnCompetitorBoatSpeed(name, size);
		} else if (type.equalsIgnoreCase("ColorMarker")) {
			return new ColumnCompetitorColorMarker(name, size);
		} else if (type.equalsIgnoreCase("Ini")) {
			return new ColumnCompetitorIni(name, size);
		} else if (type.equalsIgnoreCase("Km")) {
			return new ColumnCompetitorKm(name, size);
		} else if (type.equalsIgnoreCase("Name")) {
			return new ColumnCompetitorName(name, size);
		} else if (type.equalsIgnoreCase("Nationality")) {
			return new ColumnCompetitorNationality(name, size);
		} else if (type.equalsIgnoreCase("Latitude")) {
			return new ColumnCompetitorLatitude(name, size);
		} else if (type.equalsIgnoreCase("Longitude")) {
			return new ColumnCompetitorLongitude(name, size);
		} else if (type.equalsIgnoreCase("Empty")) {
			return new ColumnEmpty(name, size);
		} else if (type.equalsIgnoreCase("RowNumber")) {
			return new ColumnRowNumber(name, size);
		} else if (type.equalsIgnoreCase("Description")) {
			return new ColumnCompetitorDescription(name, size);
		} else if (type.equalsIgnoreCase("Time")) {
			return new ColumnCompetitorTime(name, size);
		} else if (type.equalsIgnoreCase("Heading")) {
			return new ColumnCompetitorHeading(name, size);
		} else if (type.equalsIgnoreCase("Team")) {
			return new ColumnCompetitorTeam(name, size);
		} else if (type.equalsIgnoreCase("Offset")) {
			return new ColumnCompetitorOffset(offsetIn, displayMode, name, size);
		} else if (type.equalsIgnoreCase("OffsetAfter")) {
			return new ColumnCompetitorOffsetAfter(offsetIn, displayMode, name, size);
		} else if (type.equalsIgnoreCase("BoatDistFinish")) {
			return new ColumnCompetitorBoatDistFinish(name, size, offsetIn, displayMode);
		} else if(type.equalsIgnoreCase("BoatNExtCPDist")) {
			return new ColumnCompetitorBoatNextCPDist(name, size, offsetIn, displayMode);
		} else if (type.equalsIgnoreCase("countLaps")) {
			return new ColumnCompetitorCurrentLap(name, size);
		} else if (type.equalsIgnoreCase("OffsetTimeAfter")) {
			return new ColumnCompetitorOffsetTimeAfter(name, displayMode, size);
		} else if (type.equalsIgnoreCase("Group")) {
			return new ColumnGroup(name, size);
		} else if (type.equals(ColumnDistFinish.NAME)) {
			return new ColumnDistFinish(name, size,  offsetIn, displayMode);
		}
		return null;
	}
	
	@Override
	public IColumnData createColumn(String type, String name, int size, IColumnData.SpeedIn speedIn) {
		// Unlike in the generic lookup, these names match case-sensitively, and the average-speed
		// column always gets index 0.
		if (type.equals(SPEED_COLUMN_TYPE)) {
			return new ColumnCompetitorSpeed(speedIn, name, size);
		} else if (type.equals(SPEED_AVG_COLUMN_TYPE)) {
			return new ColumnCompetitorSpeedAvg(speedIn, name, size, 0);
		}
		return	null;
	}
	
	@Override
	public List<IColumnData> createRows(IParameterSet props, String prefix) {
		// Runs the same scan as for columns, but with keys such as prefix + "Row1Type".
		return create(props, prefix, "Row"); //$NON-NLS-1$
	}

	@Override
	public int getColumnCombinedWidth(IEventData eventData) {
		// Uses the first competitor class that has an attached result list, in the map's iteration
		// order.
		for (ICompetitorClass cc : eventData.getCompetitorClassesMap().values()) {
			IResultList resultList = CompetitorClassAttachments.getResultList(cc);
			if (resultList != null)
				return getColumnCombinedWidth(resultList.getColumnData());
		}
		// When no class has a result list, the null list gives the default width of 240.
		return getColumnCombinedWidth((List<IColumnData>) null);
	}

	@Override
	public int getColumnCombinedWidth(List<IColumnData> columns) {
		// A null list gives 240 and an empty list gives 0, while widths of 50, 30 and 17 give 97.
		int columnsSize = 240;
		if (columns != null) {
			columnsSize = 0;
			for (int i = 0; i < columns.size(); i++) {
				columnsSize += columns.get(i).getWidth();
			}
		}
		return columnsSize;
	}

}
