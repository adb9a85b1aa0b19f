package com.gallato.androidlib.map.autoproduce;

/**
 * Told when the auto producer is switched on or off, or shown or hidden.
 */
public interface IAutoProducerObserver {

    void onActiveChange(IAutoProducer producer);

    void onVisibleChange(IAutoProducer producer);
}
