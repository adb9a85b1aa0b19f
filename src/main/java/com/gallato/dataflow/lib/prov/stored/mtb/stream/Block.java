/*
 * Shared contract for stream blocks: a TypeDescriptor, a numeric id telling the body layout, the
 * body size, and a writer for that body.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.stream;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;

import java.io.DataOutput;
import java.io.IOException;

public interface Block {
	
	/**
	 * Ids 5 and 6 use the same layouts as 1 and 2 plus a race UUID.
	 */
	public static final int idEventTypeLatest = 1;
	public static final int idEventTypeSequence = 2;
	
	public static final int idEventRaceTypeLatest = 5;
	public static final int idEventRaceTypeSequence = 6;
	
	TypeDescriptor getTypeDescriptor();
	int id();
	
	int size();
	
	void toStream(DataOutput output) throws IOException;
}
