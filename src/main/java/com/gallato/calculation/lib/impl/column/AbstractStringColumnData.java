package com.gallato.calculation.lib.impl.column;

import com.gallato.calculation.lib.api.data.IResultItem;

/**
 * Column showing a text of the competitor. Rows compare by that text, the one later in the
 * alphabet being the lower; a missing text is the lowest.
 */
public abstract class AbstractStringColumnData extends AbstractColumnData {

	public AbstractStringColumnData(String header, int width) {
		super(header, width);
	}

	protected abstract String getString(IResultItem item);

	@Override
	public Object getValue(IResultItem item) {
		return getString(item);
	}

	@Override
	public int compare(IResultItem a, IResultItem b) {
		String textA = getString(a);
		String textB = getString(b);
		if (textA == null || textB == null) {
			return textA == null ? (textB == null ? 0 : -1) : 1;
		}
		return textB.compareTo(textA);
	}

	@Override
	public boolean canSort() {
		return true;
	}
}
