package com.gallato.calculation.lib.api;

/**
 * Kind of sport the calculations run for. The value is the number stored on competitors through
 * CompetitorAttachments.
 */
public enum SportType {
	SAILING(1), ROUTE_SPORT(2);

	private final int value;

	private SportType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
