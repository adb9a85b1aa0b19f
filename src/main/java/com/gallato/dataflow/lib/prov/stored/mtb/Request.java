package com.gallato.dataflow.lib.prov.stored.mtb;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.Block;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A one-shot result handoff from the worker thread to the blocked caller.
 */
public abstract class Request {
	private final TypeDescriptor descriptor;
	/**
	 * Capacity 1 allows exactly one result: a second finish or error makes add throw
	 * IllegalStateException.
	 */
	private final BlockingQueue<StoredDataResult> queue = new LinkedBlockingQueue<>(1);

	public Request(final TypeDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	
	public TypeDescriptor getDescriptor() {
		return descriptor;
	}
	
	/**
	 * Return the result caller. This call blocks until the result is ready
	 */
	public StoredDataResult getResult() throws InterruptedException {
		return queue.take();
	}
	
	/**
	 * Report the result back to the caller 
	 */
	private void reportResult(final StoredDataResult result) {
		queue.add(result);
	}
	
	/**
	 * Report an error to the caller 
	 */
	public void error() {
		reportResult(errorResult());
	}

	/**
	 * Called whn the last block for this request was processed by this request.
	 * This call is immediately followed by finishResult()
	 */
	public void finish() {
		reportResult(finishResult());
	}
	
	abstract StoredDataResult errorResult();
	
	abstract StoredDataResult finishResult();

	/**
	 * Applies availability info; returns true when the info alone completes the request.
	 */
	abstract boolean setInfo(final TypeInfo typeInfo);

	/**
	 * process the block. Returns true if the request is finished
	 */
	abstract boolean process(final Block block_);
}
