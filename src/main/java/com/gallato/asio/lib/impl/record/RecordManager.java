package com.gallato.asio.lib.impl.record;

import com.gallato.asio.lib.api.protocol.RecordInfo;
import com.gallato.asio.lib.api.protocol.Shutdown;
import com.gallato.asio.lib.api.protocol.SignIn;
import com.gallato.asio.lib.api.protocol.UTCTime;
import com.gallato.asio.lib.api.record.IRecord;
import com.gallato.asio.lib.api.record.IRecordHeader;
import com.gallato.asio.lib.api.record.IRecordManager;
import com.gallato.asio.lib.spi.record.IRecordFactory;
import com.gallato.util.lib.api.autolog.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * The record manager registered with AsioLocator. It decodes the session records (SignIn,
 * Shutdown, UTCTime) itself and hands every other record to the factory, found through the
 * service loader or registered later, that claims its major number (id &amp; 0xff000000).
 */
public class RecordManager implements IRecordManager {

	private static final Logger LOGGER = Logger.getLogger(RecordManager.class);

	private final Map<Integer, IRecordFactory> factories = new HashMap<Integer, IRecordFactory>();

	public RecordManager() {
		for (IRecordFactory factory : ServiceLoader.load(IRecordFactory.class)) {
			register(factory);
		}
	}

	@Override
	public synchronized void register(IRecordFactory factory) {
		for (Integer major : factory.getMajorNumbers()) {
			if (factories.put(major, factory) != null) {
				LOGGER.warn(String.format("Record factory for 0x%08x replaced by %s", major, factory));
			}
		}
	}

	@Override
	public IRecord read(IRecordHeader header, ByteBuffer buffer) {
		final int major = header.getId() & 0xff000000;
		switch (major) {
		case SignIn.ID:
			return new SignIn(new RecordInfo(header.getId(), header.getRecordSize()), buffer);
		case Shutdown.ID:
			return Shutdown.create(new RecordInfo(header.getId(), header.getRecordSize()), buffer);
		case UTCTime.ID:
			return new UTCTime(buffer);
		default:
			final IRecordFactory factory;
			synchronized (this) {
				factory = factories.get(major);
			}
			return factory == null ? null : factory.read(header, buffer);
		}
	}
}
