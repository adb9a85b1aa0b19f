package com.gallato.calculation.lib.api.data;

import com.gallato.model.lib.api.event.ICompetitorClass;

import java.util.Map;
import java.util.UUID;

/**
 * The competitor classes of an event by id, each carrying its result list.
 */
public interface ICompetitorClassesMap extends Map<UUID, ICompetitorClass> {

	/**
	 * @return the class the competitor is filed under: the one added, or the default class when
	 *         several classes are not supported
	 */
	ICompetitorClass addCompetitorClass(ICompetitorClass competitorClass);

	ICompetitorClass getDefaultClass();

	IResultList getDefaultResultList();

	IResultList getResultList(ICompetitorClass competitorClass);

	boolean supportMultiClass();
}
