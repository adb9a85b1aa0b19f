/*
 * Carries a type descriptor plus an optional list of object ids, which the dumper passes with each
 * sequence data request to narrow it.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.writer;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

import java.util.List;
import java.util.UUID;

public class FilteredTypeDescriptor extends TypeDescriptor {

	private List<UUID> objectIds = null;
	
	public FilteredTypeDescriptor(UUID event, UUID race, int type, List<UUID> objectIds) {
		
		super(event, race, type);
		
		this.objectIds = objectIds;
		
	}

	public List<UUID> getObjectIds() {
		return objectIds;
	}

}
