/*
 * Collects observers for an owning Observable and forwards each fired event to all of them in
 * registration order; duplicate observers are not filtered.
 */
package com.gallato.common.lib.api.observer;

import java.util.ArrayList;
import java.util.List;

public class ObservableHelper implements Observable{
	
	private Observable observable;
	private List<Observer> observers = new ArrayList<Observer>();
	
	public ObservableHelper(Observable observable) {
		this.observable = observable;
	}

	@Override
	public void addObserver(Observer observer) {
		this.observers.add(observer);
	}
	
	/**
	 * Stamps the event with the current clock time and uses the owner passed to the constructor as
	 * the event source.
	 */
	public void fireObservableEvents(String propertyName, Object data) {
    	for (Observer o: observers) {
			o.update(propertyName, System.currentTimeMillis(), observable, data);
		}
    }

	public void fireObservableEvents(String propertyName, long timeStamp,
			Observable o, Object data) {
		for (Observer observer : observers) {
			observer.update(propertyName, timeStamp, o, data);
		}
	}

}
