package com.gallato.androidlib.map.autoproduce;

/**
 * The auto producer as its observers see it.
 */
public interface IAutoProducer {

    /**
     * @return whether the producer was switched on (by the user or a restored state)
     */
    boolean isActive();

    /**
     * @return whether its button may be offered on the map
     */
    boolean isVisible();
}
