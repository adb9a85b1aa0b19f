package com.gallato.dataflow.lib.api.statistics;

/**
 * A statistics service, handed out by DataflowLocator.
 */
public interface IStatisticsService {
}
