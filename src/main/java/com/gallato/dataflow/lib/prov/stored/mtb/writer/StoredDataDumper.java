/*
 * Dumps stored data from a provider into a block file. setup() schedules one fetcher per
 * descriptor on a cached thread pool, while run() drives the IO service on the calling thread.
 * Each fetcher turns the provider's callback into a blocking wait, wraps the result in a block and
 * writes it to the shared output under a lock. With a restrictor, the single restrictor
 * descriptor's latest-data fetch supplies a start and stop time through a one-slot queue, and only
 * then are sequence fetches scheduled within that window. A shared count of pending fetches ends
 * the run: at zero the keep-running timer is cancelled and the provider closed.
 */
package com.gallato.dataflow.lib.prov.stored.mtb.writer;

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.asio.lib.api.Timer;
import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataSequenceTimeBytes;
import com.gallato.dataflow.lib.api.data.DataStartStopTimes;
import com.gallato.dataflow.lib.api.data.IDataSequenceTime;
import com.gallato.dataflow.lib.api.protocol.TypeDescriptor;
import com.gallato.dataflow.lib.api.stored.IStoredDataProvider;
import com.gallato.dataflow.lib.api.stored.LatestDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceDataResult;
import com.gallato.dataflow.lib.api.stored.SequenceNumberResult;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.Block;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.BlockIO;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.LatestDataBlock;
import com.gallato.dataflow.lib.prov.stored.mtb.stream.SequenceDataBlock;
import com.gallato.datatypes.lib.api.DataTypes;
import com.gallato.util.lib.api.IntInterval;
import com.gallato.util.lib.api.IntIntervals;
import com.gallato.util.lib.api.TimeUtils;
import com.gallato.util.lib.api.autolog.Logger;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoredDataDumper {

	private static final Logger      LOGGER = Logger.getLogger(StoredDataDumper.class);

	private final IOService  service;
	/**
	 * Runs setup() and every fetcher; shutdownNow in run() interrupts any task still waiting.
	 */
	private final ExecutorService  executor = Executors.newCachedThreadPool();

	/**
	 * Number of fetches scheduled or in progress, plus one held by setup() while it schedules them.
	 * Reaching zero or below shuts the dumper down.
	 */
	private int count = 0;
	private final Timer keepRunningTimer;
	/**
	 * Null when no filename is given; blocks are then built and logged but not written.
	 */
	private final DataOutput output;

	private final IStoredDataProvider provider;

	private final int fetchBatchSize;

	/**
	 * One-slot hand-off from the restrictor's latest fetcher to setup(); null when no restrictor
	 * is used.
	 */
	private final BlockingQueue<DataStartStopTimes> restrictor;
	
	private StoredDataDumper(IStoredDataProvider provider, IOService service, String filename, int fetchBatchSize, boolean hasRestrictor)
			throws FileNotFoundException {

		this.service = service;
		this.keepRunningTimer = Asio.keepRunning(service);

		this.output = filename != null ? new DataOutputStream(new FileOutputStream(filename)) : null;
		this.provider = provider;
		this.fetchBatchSize = fetchBatchSize;
		this.restrictor = hasRestrictor ? new ArrayBlockingQueue<DataStartStopTimes>(1) {} : null;

	}

	private synchronized void fetchStart() {
		count++;
	}

	/**
	 * With two fetchers the count goes 1 (setup) to 3, and reaches 0 only after setup and both
	 * fetchers have called this, in any order. When setup() finds no restrictor it calls this
	 * without a prior fetchStart, so 0 becomes -1, which still shuts down.
	 */
	private synchronized void fetchStop() {
		count--;
		if (count <= 0) {
			Asio.cancelTimer(service, keepRunningTimer);
			provider.close();
		}
	}

	/**
	 * Groups records by interval: each interval maps to the records, ordered by
	 * sequenceComparator, that fall between its first and last. For example, intervals 1..3 and
	 * 7..9 with records 1, 2, 3, 7, 9 give {1..3: [1, 2, 3], 7..9: [7, 9]}. An interval with no
	 * records maps to an empty set.
	 */
	private static Map<IntInterval, Collection<DataSequenceTimeBytes>> splitSequenceCollection(
			Collection<DataSequenceTimeBytes> data, IntIntervals intervals) {

		Map<IntInterval, Collection<DataSequenceTimeBytes>> result = new HashMap<IntInterval, Collection<DataSequenceTimeBytes>>();

		SortedSet<DataSequenceTimeBytes> sorteddata = new TreeSet<DataSequenceTimeBytes>(
				IDataSequenceTime.sequenceComparator);
		sorteddata.addAll(data);

		IntIntervals toProcessIntervals = intervals;
		while (!toProcessIntervals.isEmpty()) {
			IntInterval currentInterval = toProcessIntervals.peekHead();
			// Removing the head each pass visits every interval once and ends the loop.
			toProcessIntervals = IntIntervals.subtract(toProcessIntervals, new IntIntervals(currentInterval));
			long lower = currentInterval.getFirst();
			long upper = currentInterval.getLast();
			// The upper probe uses last+1 because subSet excludes its upper bound, so interval
			// 7..9 keeps 7, 8 and 9.
			SortedSet<DataSequenceTimeBytes> currentSorted = sorteddata.subSet(new DataSequenceTimeBytes(lower, 0, null),
					new DataSequenceTimeBytes(upper+1, 0, null));

			// The stored subset is a view backed by sorteddata, not a copy.
			result.put(currentInterval, currentSorted);
		}

		return result;
	}

	private void writeBlock(Block block) throws IOException {
		if (output != null) {
			// Fetchers write from several pool threads; the lock keeps each block whole in the
			// stream.
			synchronized (output) {
				BlockIO.writeBlock(output, block);
			}
		}
	}

	private class SequenceFetcher implements Runnable {

		private final FilteredTypeDescriptor descriptor;
		private final long fromTime;
		private final long toTime;

		/**
		 * Sequence intervals still to fetch, shrunk after each reply in getData().
		 */
		private IntIntervals wanted;
		
		private SequenceNumberResult sequenceNumberResult;
		private SequenceDataResult   sequenceDataResult;

		public SequenceFetcher(FilteredTypeDescriptor descriptor, long fromTime, long toTime) {
			super();
			
			this.descriptor = descriptor;
			this.fromTime = fromTime;
			this.toTime = toTime;
			// Counted when scheduled, so the count cannot reach zero before the fetch has run.
			fetchStart();
		}

		public SequenceFetcher(FilteredTypeDescriptor descriptor) {
			// Without a time window, the whole valid range is asked for. It starts after 0, which a
			// provider takes as an unknown time.
			this(descriptor, TimeUtils.minMySqlTimestamp, TimeUtils.maxMySqlTimestamp);
		}

		private void gotData(Collection<DataSequenceTimeBytes> data, IntIntervals intervals) {
			LOGGER.debug("Got " + descriptor);

			Map<IntInterval, Collection<DataSequenceTimeBytes>> spliteddata = splitSequenceCollection(data, intervals);

			for (Map.Entry<IntInterval, Collection<DataSequenceTimeBytes>> currentSplitData : spliteddata.entrySet()) {

				// Interval bounds become the first and last of the block.
				int lower = currentSplitData.getKey().getFirst();
				int upper = currentSplitData.getKey().getLast();

				Collection<DataSequenceTimeBytes> collection = currentSplitData.getValue();
				// One block per interval, written even when the interval holds no records.
				SequenceDataBlock sequenceBlock = new SequenceDataBlock(descriptor, lower, upper, collection);

				LOGGER.debug("Output sequence " + descriptor);
				LOGGER.debug("> First " + lower + ", last " + upper + ", records " + (collection == null ? 0 : collection.size()));
				LOGGER.debug("> Earliest " + formatTime(sequenceBlock.getEarliest()) + ", latest " + formatTime(sequenceBlock.getLatest()));

				try {
					writeBlock(sequenceBlock);
				} catch (IOException e) {
					// A failed write is logged and the remaining intervals are still written.
					LOGGER.warn("Error writing block", e);
				}
			}
		}
		
		private boolean getSequenceInterval() {
			
			// Blocks this pool thread until the callback fires; the field is set before countDown,
			// so await makes it visible here.
			final CountDownLatch lock = new CountDownLatch(1);
			sequenceNumberResult = null;
			provider.getSequenceInterval(descriptor, fromTime, toTime, new IStoredDataProvider.ISequenceIntervalCallback() {
				
				@Override
				public void setSequenceInterval(SequenceNumberResult sequenceInterval) {
					sequenceNumberResult =  sequenceInterval;
					lock.countDown();
				}
			});
			
			try {
				lock.await();
			} catch (InterruptedException e) {
				LOGGER.error("Error waiting for the latest data", e);
			}
			
			// On success, every sequence in the reported interval starts out wanted.
			if (sequenceNumberResult == null || sequenceNumberResult.error())
				return false;
			
			wanted = new IntIntervals(sequenceNumberResult.sequenceInterval);
			
			return true;
			
		}
		
		private boolean getData() {
			
			do {
				final CountDownLatch lock = new CountDownLatch(1);
				sequenceDataResult = null;
				// Each reply may cover only part of what is wanted. If wanted is 1..1000 and the
				// reply covers 1..250, the next request asks for 251..1000.
				provider.getSequenceData(descriptor, wanted, null, fetchBatchSize, descriptor.getObjectIds(), new IStoredDataProvider.ISequenceDataCallback() {
					
					@Override
					public void setSequenceData(SequenceDataResult sequenceData) {
						sequenceDataResult = sequenceData;
						lock.countDown();
					}
				});
			
				try {
					lock.await();
				} catch (InterruptedException e) {
					LOGGER.error("Error waiting for the latest data", e);
				}
						
				if (sequenceDataResult == null || sequenceDataResult.error())
					return false;
			
				// The reply's data is written before its intervals are removed from wanted.
				gotData(sequenceDataResult.data, sequenceDataResult.intervals);
	
				wanted = IntIntervals.subtract(wanted, sequenceDataResult.intervals);
				
			} while (!sequenceDataResult.done() && !wanted.isEmpty());
			
			return true;
		}

		@Override
		public void run() {

			// getData() is skipped if the interval lookup fails; either way the count is released
			// below.
			if (!getSequenceInterval() || !getData()) {
				LOGGER.warn("Error fetching sequence data for " + descriptor);
			}

			fetchStop();
		}
	}

	private class LatestFetcher implements Runnable {

		private LatestDataResult latestDataResult;
		private final TypeDescriptor descriptor;

		public LatestFetcher(TypeDescriptor descriptor) {
			this.descriptor = descriptor;
			fetchStart();
		}

		private void gotData(Collection<DataLatestBytes> data) {
			LOGGER.debug("Got latest data: " + data.size());

			LatestDataBlock latestBlock = new LatestDataBlock(descriptor, data);
			
			LOGGER.debug("Output latest " + descriptor);
			LOGGER.debug("> Records " + (data == null ? 0 : data.size()));

			try {
				writeBlock(latestBlock);
			} catch (IOException e) {
				LOGGER.warn("Error writing block", e);
			}
			
			// Only the restrictor's own fetcher feeds the queue, after its block is written.
			handRestrictor(data);
		}

		/**
		 * Type 36 is the race restrictor. Its fetcher always feeds setup(), which waits on this
		 * queue: the times of a single-record result, else unknown times (0), which fetch no
		 * sequence data.
		 */
		private void handRestrictor(Collection<DataLatestBytes> data) {
			if (restrictor != null && descriptor.hasRace() && descriptor.getType() == 36) {
				restrictor.add(data != null && data.size() == 1 ? new DataStartStopTimes(data.iterator().next())
						: new DataStartStopTimes(0, 0, 0));
			}
		}

		@Override
		public void run() {

			final CountDownLatch lock = new CountDownLatch(1);
			latestDataResult = null;
			provider.getLatestData(descriptor, new IStoredDataProvider.ILatestDataCallback() {
				
				@Override
				public void setLatestData(LatestDataResult latestData) {
					latestDataResult = latestData;
					lock.countDown();
				}
			});
			
			try {
				lock.await();
			} catch (InterruptedException e) {
				LOGGER.error("Error waiting for the latest data", e);
			}
			
			if (latestDataResult != null && !latestDataResult.error()) {
				gotData(latestDataResult.data);
			}
			else {
				LOGGER.warn("Error fetching latest data for " + descriptor);
				// Failure still feeds the restrictor, so setup() is not left blocked on take().
				handRestrictor(null);
			}
			
			fetchStop();
		}
	}

	private static String formatTime(long time) {
		return TimeUtils.formatDate(time);
	}

	/**
	 * Accepts exactly one candidate; none, or more than one, returns null, which makes setup()
	 * stop without fetching anything.
	 */
	private static TypeDescriptor getRestrictTD(List<FilteredTypeDescriptor> descriptors) {
		TypeDescriptor restrictTD = null;
		for (TypeDescriptor descriptor : descriptors) {
			if (descriptor.getType() == 36 && descriptor.hasRace()) {
				if (restrictTD != null) {
					LOGGER.error("Multiple restrictor candidates");
					return null;
				}
				restrictTD = descriptor;
			}
		}
		if (restrictTD == null) {
			LOGGER.error("No restrictor available");
		}
		return restrictTD;
	}

	/**
	 * Must run off the IO service thread, because take() below blocks until a fetcher answers.
	 */
	private void setup(List<FilteredTypeDescriptor> descriptors) throws InterruptedException {

		TypeDescriptor restrictTD = null;
		if (restrictor != null) {
			restrictTD = getRestrictTD(descriptors);
			if (restrictTD == null) {
				// Stops at once; nothing was scheduled, so this alone ends the run.
				fetchStop();
				return;
			}
		}

		// Held while scheduling, so fetchers that finish early cannot bring the count to zero.
		fetchStart();

		if (restrictTD != null) {
			// Scheduled regardless of its latest-type check, since setup depends on its answer.
			executor.execute(new LatestFetcher(restrictTD));
			for (FilteredTypeDescriptor descriptor : descriptors) {
				// Identity comparison skips the restrictor itself so it is not fetched twice.
				if (descriptor != restrictTD && DataTypes.isLatestType(descriptor.getType())) {
					executor.execute(new LatestFetcher(descriptor));	
				}
			}

			// Wait for restrictor
			DataStartStopTimes restrictorInfo = restrictor.take();

			LOGGER.debug("Got restrictor: " + restrictorInfo);

			// Sequence fetches wait for the window; unknown times (0) from a failed restrictor
			// still schedule them, with those times passed to the provider.
			for (FilteredTypeDescriptor descriptor : descriptors) {
				if (DataTypes.isSequenceTimeType(descriptor.getType())) {
					executor.execute(new SequenceFetcher(descriptor, restrictorInfo.getStartTime(),
							restrictorInfo.getStopTime()));	
				}
			}
			
		} else {

			// Types that are neither sequence-time nor latest are skipped.
			for (final FilteredTypeDescriptor descriptor : descriptors) {
				int type = descriptor.getType();

				if (DataTypes.isSequenceTimeType(type)) {
					executor.execute(new SequenceFetcher(descriptor));
				} else if (DataTypes.isLatestType(type)) {
					executor.execute(new LatestFetcher(descriptor));
				}
			}

		}

		// Releases setup's hold; if every fetcher has already finished, this shuts down.
		fetchStop();
	}

	private void run() {

		// Blocks the calling thread while the IO service runs; fetchStop cancels the keep-running
		// timer when the count reaches zero.
		Asio.runIOService(service, LOGGER);

		// Interrupts fetchers or setup still waiting once the service has stopped.
		executor.shutdownNow();
		service.cancel();
	}

	public static void start(IStoredDataProvider provider, IOService service, String filename, List<FilteredTypeDescriptor> descriptors, int fetchBatchSize,
			boolean hasRestrictor) {

		// Without a supplied service a new one is made and driven by this call.
		if (service == null)
			service = new IOService();

		try {
			final StoredDataDumper dumper = new StoredDataDumper(provider, service, filename, fetchBatchSize, hasRestrictor);
			// setup waits for the restrictor, whose answer may come through the IO service that run() drives
			dumper.executor.execute(new Runnable() {
				public void run() {
					try {
						dumper.setup(descriptors);
					} catch (InterruptedException e) {
						LOGGER.warn(null, e);
					}
				}
			});
			// Blocks until the dump ends; start() returns only afterwards.
			dumper.run();
		} catch (Exception e) {
			// Covers failure to open the output file, after which nothing is fetched.
			LOGGER.warn(null, e);
		}
	}

}
