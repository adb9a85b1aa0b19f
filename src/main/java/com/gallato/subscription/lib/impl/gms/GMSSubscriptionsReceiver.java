/*
 * Serves as one online and latest data receiver for an event's general messages and fans each
 * decoded message out to registered entries. Each entry pairs a receiver with an optional race id.
 * Online messages go to entries implementing IOnlineDataGMSReceiver, latest messages to those
 * implementing ILatestDataGMSReceiver, each after a race check and then a kind check. Registration
 * and removal may happen while messages are being dispatched.
 */
package com.gallato.subscription.lib.impl.gms;

import com.gallato.dataflow.lib.api.data.DataLatestBytes;
import com.gallato.dataflow.lib.api.data.DataLatestMessage;
import com.gallato.dataflow.lib.api.data.DataOnlineBytes;
import com.gallato.dataflow.lib.api.data.DataOnlineMessage;
import com.gallato.model.lib.api.event.IRace;
import com.gallato.subscription.lib.impl.io.receivers.ILatestDataReceiver;
import com.gallato.subscription.lib.impl.io.receivers.IOnlineDataReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the general messages (online and latest) of an event to the registered receivers that
 * accept their kind. A receiver registered for a race gets only the messages of that race.
 */
public class GMSSubscriptionsReceiver implements IOnlineDataReceiver, ILatestDataReceiver {

	private static class Entry {
		/**
		 * Holds the race id rather than the race, so matching uses UUID equality.
		 */
		private final UUID raceId;
		private final AbstractOnlineDataGMSReceiver receiver;

		private Entry(IRace race, AbstractOnlineDataGMSReceiver receiver) {
			this.raceId = race == null ? null : race.getId();
			this.receiver = receiver;
		}

		private boolean accepts(UUID messageRaceId) {
			// A null race id accepts every message, including those with no race id; a set id
			// accepts only an equal id.
			return raceId == null || raceId.equals(messageRaceId);
		}
	}

	/**
	 * Copy-on-write, so each dispatch loop walks a snapshot; adds or removals during dispatch
	 * neither fail nor change the loop in progress.
	 */
	private final List<Entry> entries = new CopyOnWriteArrayList<Entry>();

	public void addReceiver(IRace race, AbstractOnlineDataGMSReceiver receiver) {
		// Duplicates are kept, so the same receiver added twice gets each matching message twice.
		entries.add(new Entry(race, receiver));
	}

	/**
	 * Removes the receivers of the listener registered for the race (or for the event when race is
	 * null).
	 * 
	 * @return the removed receivers
	 */
	public List<AbstractOnlineDataGMSReceiver> removeReceivers(IRace race, Object listener) {
		List<AbstractOnlineDataGMSReceiver> removed = new ArrayList<AbstractOnlineDataGMSReceiver>();
		UUID raceId = race == null ? null : race.getId();
		for (Entry entry : entries) {
			// The listener matches by identity and the race matches exactly: a null race removes
			// only event-wide entries, not race-scoped entries of the same listener.
			if (entry.receiver.getListener() == listener
					&& (raceId == null ? entry.raceId == null : raceId.equals(entry.raceId))) {
				// Removing inside the loop is allowed because the iteration walks a snapshot of
				// the list.
				entries.remove(entry);
				removed.add(entry.receiver);
			}
		}
		return removed;
	}

	@Override
	public void onlineData(DataOnlineBytes data) {
		DataOnlineMessage message = new DataOnlineMessage(data);
		for (Entry entry : entries) {
			if (entry.receiver instanceof IOnlineDataGMSReceiver && entry.accepts(message.getRaceId())) {
				IOnlineDataGMSReceiver receiver = (IOnlineDataGMSReceiver) entry.receiver;
				// The kind is checked per receiver, after the race check has passed.
				if (receiver.isCompatible(message.getKind())) {
					receiver.onlineMessage(message);
				}
			}
		}
	}

	@Override
	public void latestData(DataLatestBytes data, boolean live) {
		DataLatestMessage message = new DataLatestMessage(data);
		for (Entry entry : entries) {
			if (entry.receiver instanceof ILatestDataGMSReceiver && entry.accepts(message.getRaceId())) {
				ILatestDataGMSReceiver receiver = (ILatestDataGMSReceiver) entry.receiver;
				if (receiver.isCompatible(message.getKind())) {
					// The live flag is passed through unchanged.
					receiver.latestMessage(message, live);
				}
			}
		}
	}

	@Override
	public void sendStaticInformation() {
		for (Entry entry : entries) {
			// Called on every entry, whatever its race or receiver type.
			entry.receiver.sendStaticInformation();
		}
	}
}
