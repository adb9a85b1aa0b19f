package com.gallato.dataflow.lib.api.stored;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * The latest values of a type: at most one record per identifier. data is null on error.
 */
public class LatestDataResult extends StoredDataResult {

	public final Collection<DataLatestBytes> data;

	public LatestDataResult(Collection<DataLatestBytes> data, Code code) {
		super(code);
		this.data = data;
	}

	/**
	 * Puts each record into the map under its identifier unless the map holds a newer one.
	 */
	public static void updateMap(Map<UUID, DataLatestBytes> map, Collection<DataLatestBytes> data) {
		if (data == null)
			return;
		for (DataLatestBytes d : data) {
			DataLatestBytes old = map.get(d.getIdentifier());
			if (old == null || old.getTimestamp() <= d.getTimestamp())
				map.put(d.getIdentifier(), d);
		}
	}

	@Override
	public String toString() {
		return "LatestDataResult " + code + ", " + (data == null ? 0 : data.size()) + " records";
	}
}
