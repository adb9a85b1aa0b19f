package com.gallato.model.lib.api.sensor;

/**
 * A sensor reading sent for a competitor or a control.
 */
public interface ISensorData {
}
