package com.gallato.dataflow.lib.prov.stored.mtb;

import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.AbstractStoreDataProvider;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.dataflow.lib.api.stored.StoredDataResult;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.Block;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.BlockHeader;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.BlockIO;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves all requests by reading the whole stream at url on one worker thread. Each caller blocks
 * until its request is finished or fails.
 */
public class MTBStoredDataProvider extends AbstractStoreDataProvider {
	private static final Logger logger = Logger.getLogger(MTBStoredDataProvider.class);
	private final URL url;
	private final BlockingQueue<Request> newtasks = new LinkedBlockingQueue<>();
	private final Map<TypeDescriptor, TypeInfo> availData = new HashMap<>();
	private final AtomicInteger opens = new AtomicInteger();
	/**
	 * Availability info is built during the first full pass and reused by later passes until an
	 * error clears it.
	 */
	private boolean hasAvailData = false;
	private boolean workerRunning = false;

	public MTBStoredDataProvider(final URL url) {
		this.url = url;
	}

	/**
	 * add a new request to the providers queue (and start the worker thread if necessary)
	 */
	private StoredDataResult newRequestHelper(final Request request) {
		try {
			// The worker checks the queue and clears workerRunning under this same lock, so a
			// request added here is either picked up by that worker or causes a new one to start.
			synchronized(newtasks) {
				newtasks.add(request);
				if (!workerRunning) {
					workerRunning = true;
					new Thread(new WorkerThread(), "sdp-url").start();
				}
			}
			// Blocks until the worker reports. An interrupt, or any other exception, yields the
			// error result instead.
			return request.getResult();
		} catch (Exception e) {
			return request.errorResult();
		}
	}

	/**
	 * add a new request to the providers queue (and start the worker thread if necessary)
	 */
	private StoredDataResult newRequest(final Request request) {
		logger.debug("Begin : "+request);
		final StoredDataResult result = newRequestHelper(request);
		logger.debug("End : "+request);
		return result;
	}
	
	@Override
	public String getIdentifier() {
		return url.toString();
	}

	@Override
	public String getRequestStatus(final boolean reset) {
		// With reset, the count of opens is returned and zeroed in one atomic step.
		return url.toString()+" "+(reset? opens.getAndSet(0) : opens.get());
	}

	@Override
	public void getSequenceInterval(final TypeDescriptor descriptor, final long fromTime, final long toTime, final IStoredDataProvider.ISequenceIntervalCallback callback) {
		callback.setSequenceInterval((SequenceNumberResult) newRequest(new FirstLastRequest(descriptor, fromTime, toTime)));
	}

	@Override
	public void getSequenceData(final TypeDescriptor descriptor, final IntIntervals intervals, final Integer firstSequence, int maxCount, final IStoredDataProvider.ISequenceDataCallback callback) {
		// An empty interval set is answered as Done without queuing or reading anything.
		if (intervals.isEmpty()) {
			callback.setSequenceData(new SequenceDataResult(StoredDataResult.Code.Done));
			return;
		}
		callback.setSequenceData((SequenceDataResult) newRequest(new SequenceRequest(descriptor, intervals, maxCount)));
	}

	@Override
	public void getLatestData(final TypeDescriptor descriptor, final IStoredDataProvider.ILatestDataCallback callback) {
		callback.setLatestData((LatestDataResult) newRequest(new LatestRequest(descriptor)));
	}


	private class WorkerThread implements Runnable {
		private final List<Request> requests = new LinkedList<>();

		/**
		 * add a new request to the requests list, or finish it of there is already availability information
		 */
		private void addNewRequest(final Request request) {
			// if there is already availability info available
			if (hasAvailData) {
				final TypeInfo info = availData.get(request.getDescriptor());
				// Once availability is known, a missing TypeInfo means there is no data of that
				// type, so the request finishes at once.
				if (info == null || request.setInfo(info)) {
					// request is finished (if there is no info available, there is no data of that type)
					request.finish();
					return;
				}
			}

			// request did not finish yet, add it to requests list
			logger.debug("Adding request: "+request.toString());
			requests.add(request);
		}

		/**
		 * add wating request (in queue) and returns true if there are requests to process
		 */
		private boolean addWaitingRequests() {
			// Drains the queue without blocking.
			while (true) {
				final Request request = newtasks.poll();
				if (request == null) break;
				addNewRequest(request);
			}
			return !requests.isEmpty();
		}

		/**
		 * add wating request (in queue), waiting for at most the given duration if the requests list was/is empty.
		 * return true if there are requests to process
		 */
		private boolean addRequests(final long timeout) throws InterruptedException {
			// if no requests are currently being processed, listen for requests for at most <timeout> milli seconds
			{
				final long startTime = System.currentTimeMillis();
				long stopTime = startTime+timeout;
				while (requests.isEmpty()) {
					final long remaining = stopTime - System.currentTimeMillis();
					if (remaining <= 0) break;
					final Request request = newtasks.poll(remaining, TimeUnit.MILLISECONDS);
					if (request == null) return false;
					addNewRequest(request);
				}
			}

			return addWaitingRequests();
		}

		/**
		 * update the available data information
		 */
		private void updateAvailData(final Block block) {
			final TypeDescriptor t = block.getTypeDescriptor();
			TypeInfo oldInfo = availData.get(t);
			// The first block of a type creates its TypeInfo.
			if (oldInfo == null) {
				oldInfo = new TypeInfo();
				availData.put(t, oldInfo);
			}
			oldInfo.addBlockInfo(block);
		}

		/**
		 * set the available data and finish any request that is done
		 */
		private void setAvailData() {
			// Requests whose type has no info are finished too, since the completed pass found no
			// data for them.
			for (final Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
				final Request request = it.next();
				final TypeInfo info = availData.get(request.getDescriptor());
				if (info != null) {
					if (!request.setInfo(info)) { continue; }
				}
				request.finish();
				it.remove();
			}
			// From here on, blocks no longer update availData and new requests can be answered
			// from it.
			hasAvailData = true;
		}

		private void clearAvailData() {
			availData.clear();
		}

		private void readBlocks(final DataInput input) throws Exception {
			try {
				for (;;) {
					// End of stream arrives as EOFException, which is the normal way out of this
					// loop.
					final Block block = BlockIO.readBlock(input, new BlockHeader(input), true);
					if (block == null) {
						throw new Exception("Corrupt data");
					}

					if (!hasAvailData) {
						updateAvailData(block);
					}

					for (final Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
						final Request request = it.next();

						if (request.getDescriptor().equals(block.getTypeDescriptor())) {
							if (request.process(block)) {
								request.finish();
								it.remove();
							}
						}
					}
				}
			} catch (EOFException e) {
				// finished
				if (!hasAvailData) {
					setAvailData();
				}

				// Whatever is still open after a full pass is finished with its partial result.
				for (final Request request : requests) {
					request.finish();
				}
				requests.clear();
			}
		}


		@Override
		public void run() {
			logger.debug("BEGIN worker thread");
			try {
				for (;;) {
					// The exit decision is made under the queue lock; see newRequestHelper.
					synchronized(newtasks) {
						if (!addWaitingRequests()) {
							workerRunning = false;
							break;
						}
					}

					// Every pass reopens the URL and reads from the start. Requests queued during
					// a pass wait for the next one.
					if (!requests.isEmpty()) {
						logger.debug("Opening "+url);

						// currently processing some requests
						final URLConnection connection = url.openConnection();
						// Caches are disabled so each pass reads the current content.
						connection.setUseCaches(false);
						final DataInputStream input = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
						opens.incrementAndGet();

						try {
							readBlocks(input);
						} finally {
							logger.debug("Closing "+url);
							input.close();
						}
					}
				}
			} catch (Exception e) {
				logger.warn("Reporting error to "+requests.size()+" requests", e);
				// exception occurred. Report error
				hasAvailData = false;
				availData.clear();
				synchronized(newtasks) {
					addWaitingRequests();
					for (final Request request : requests) {
						request.error();
					}
					workerRunning = false;
				}
			}
			logger.debug("END worker thread");
		}

	}
}
