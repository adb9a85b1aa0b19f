package com.gallato.calculation.lib.api.data;

import com.gallato.calculation.lib.api.SportType;
import com.gallato.model.lib.api.event.CreateModelException;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.net.URI;

/**
 * Builds the event data of a race from its parameters.
 */
public interface IEventDataFactory {

	/**
	 * Reads the parameters file; its EventType decides the sport.
	 */
	IEventData createEventData(URI paramSetLocation) throws CreateModelException;

	IEventData createEventData(IParameterSet paramSet, SportType sportType, boolean showFix) throws CreateModelException;

	IEventData createEventData(IParameterSet paramSet, SportType sportType, boolean showFix, boolean multiClass,
			boolean isAllCalculated) throws CreateModelException;
}
