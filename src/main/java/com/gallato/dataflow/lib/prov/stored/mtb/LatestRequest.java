/*
 * Gathers the latest data for one type, keyed by UUID, from every LatestDataBlock of that type and
 * finishes once the number of blocks seen equals the block count from the availability info.
 */
package com.gallato.dataflow.lib.prov.stored.mtb;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.Block;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.LatestDataBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LatestRequest extends Request {
	private final Map<UUID, DataLatestBytes> map = new HashMap<>();
	private int blocksSeen = 0;
	/**
	 * Stays -1 until setInfo runs, and since blocksSeen starts at 1 after the first block, process
	 * cannot finish the request before the count is known.
	 */
	private int blockCount = -1;

	public LatestRequest(final TypeDescriptor descriptor) {
		super(descriptor);
	}

	@Override
	boolean process(Block block_) {
		LatestDataBlock block = (LatestDataBlock)block_;

		LatestDataResult.updateMap(map, block.getData());
		
		blocksSeen++;
		return blocksSeen == blockCount;
	}

	@Override
	LatestDataResult errorResult() {
		return new LatestDataResult(null, StoredDataResult.Code.Error);
	}

	@Override
	LatestDataResult finishResult() {
		// The code is NotComplete on every finish, whatever the block count.
		return new LatestDataResult(map.values(), StoredDataResult.Code.NotComplete);
	}

	@Override
	boolean setInfo(TypeInfo typeInfo) {
		blockCount = typeInfo.getBlockCount();
		// True when all blocks were already seen, including a count of 0 with none seen, which
		// finishes at once.
		return blocksSeen == blockCount;
	}

	@Override
	public String toString() {
		return "LatestRequest "+getDescriptor();
	}

}
