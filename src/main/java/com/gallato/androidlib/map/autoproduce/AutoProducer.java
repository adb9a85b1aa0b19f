package com.gallato.androidlib.map.autoproduce;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Moves the map camera to the action by itself while it runs: the map screen asks isRunning()
 * on every tick. It runs while it is switched on, shown, and not paused (the leaderboard pauses it).
 * The user taking over the map switches it off.
 */
public class AutoProducer implements IAutoProducer {

    private static final AutoProducer INSTANCE = new AutoProducer();

    private final List<IAutoProducerObserver> observers = new CopyOnWriteArrayList<>();
    private volatile boolean active = false;
    private volatile boolean visible = true;
    private volatile boolean paused = false;

    public static AutoProducer getInstance() {
        return INSTANCE;
    }

    public void attach(IAutoProducerObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void detach(IAutoProducerObserver observer) {
        observers.remove(observer);
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public boolean isRunning() {
        return active && visible && !paused;
    }

    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            for (IAutoProducerObserver observer : observers) {
                observer.onActiveChange(this);
            }
        }
    }

    public void toggleActive() {
        setActive(!active);
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            for (IAutoProducerObserver observer : observers) {
                observer.onVisibleChange(this);
            }
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * A new race starts with the producer off and not paused.
     */
    public void reset() {
        paused = false;
        setActive(false);
    }
}
