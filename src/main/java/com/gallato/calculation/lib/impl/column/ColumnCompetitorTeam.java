/*
 * Shows the name of a competitor's team as a text column, and shows "-" when the competitor has no
 * team or the team has no name.
 */
package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;
import com.gallato.model.lib.api.event.ICompetitor;

public class ColumnCompetitorTeam extends AbstractStringColumnData {

	private static final String	NAME	= "Team";

	/**
	 * The default header is "team" and the default width is 50, the same width the header-only
	 * constructor uses.
	 */
	public ColumnCompetitorTeam() {
		super("team", 50);
	}

	public ColumnCompetitorTeam(String header, int width) {
		super(header, width);
	}

	public ColumnCompetitorTeam(String header) {
		super(header, 50);
	}

	@Override
	protected String getString(IResultItem item) {
		ICompetitor comp = item.getCompetitor();
		if (comp.getTeam() == null || comp.getTeam().getName() == null)
			return "-";
		return comp.getTeam().getName();
	}

	@Override
	public int getHorizontalAlignment() {
		return 2;
	}

	@Override
	public String getColumnName() {
		return NAME;
	}
}
