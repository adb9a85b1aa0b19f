/*
 * Keeps a single process-wide list of message listeners and delivers each sent message name and
 * parameter to every listener still alive. Listeners are held through weak references, so
 * registering does not stop a listener from being garbage collected. register skips a listener
 * already present by equals. send first drops cleared references under the lock, then calls
 * listeners from a copied list outside the lock. unregister removes matching entries.
 */
package com.gallato.common.lib.api.messenger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class Messenger implements IMessenger {
	/**
	 * Once a listener has no other strong reference it may be collected, and from then on it
	 * silently stops receiving messages.
	 */
	private final ArrayList<WeakReference<IMessageListener>> _subscriptors = new ArrayList<WeakReference<IMessageListener>>();
	private static IMessenger _messenger;
	
	private Messenger(){
	}
	
	public static synchronized IMessenger getInstance(){
		if(_messenger == null){
			_messenger = new Messenger();
		}
		return _messenger;
	}

	/* (non-Javadoc)
	 * @see com.gallato.common.lib.api.messenger.IMessenger#register(com.gallato.common.lib.api.messenger.IMessageListener)
	 */
	@Override
	public synchronized void register(IMessageListener listener) {
		boolean found = false;
		for (WeakReference<IMessageListener> w : _subscriptors) {
			IMessageListener current = w.get();
			if (current != null && current.equals(listener)) {
				found = true;
				break;
			}
		}
		if (!found) {
			_subscriptors.add(new WeakReference<IMessageListener>(listener));
		}
	}

	/* (non-Javadoc)
	 * @see com.gallato.common.lib.api.messenger.IMessenger#send(java.lang.String, java.lang.Object)
	 */
	@Override
	public void send(String messageName, Object parameter) {
		ArrayList<WeakReference<IMessageListener>> snapshot;
		synchronized (this) {
			Iterator<WeakReference<IMessageListener>> iterator = _subscriptors.iterator();
			while (iterator.hasNext()) {
				WeakReference<IMessageListener> w = iterator.next();
				if(w.get() == null){
					iterator.remove();
				}
			}
			// Delivery runs on this copy without holding the lock, so listeners may register or
			// unregister while being called; such changes only affect later sends.
			snapshot = new ArrayList<WeakReference<IMessageListener>>(_subscriptors);
		}
		for (WeakReference<IMessageListener> w : snapshot) {
			IMessageListener listener = w.get();
			if (listener != null) {
				listener.messageReceived(messageName, parameter);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.gallato.common.lib.api.messenger.IMessenger#unregister(com.gallato.common.lib.api.messenger.IMessageListener)
	 */
	@Override
	public synchronized void unregister(IMessageListener listener) {
		Iterator<WeakReference<IMessageListener>> iterator = _subscriptors
				.iterator();
		while (iterator.hasNext()) {
			IMessageListener current = iterator.next().get();
			if (current != null && current.equals(listener)) {
				iterator.remove();
			}
		}
	}
}
