package com.gallato.dataflow.lib.api.statistics;

/**
 * Looked up by DataflowLocator with a ServiceLoader to create the statistics service.
 */
public interface IStatisticsServiceFactory {

	IStatisticsService createStatisticsService();
}
