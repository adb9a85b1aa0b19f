package com.gallato.subscription.lib.impl.ws;

/**
 * Loading state of one data type (the type is the key it is kept under): its weight in the total progress, the stored sequence range,
 * the last sequence loaded and the progress (0 to 1).
 */
public class LoadedDataType {

    private final float weight;
    private long minSequence = 0;
    private long maxSequence = 0;
    private long loadedSequence = 0;
    private float progress = 0.f;

    public LoadedDataType(int type, int weight) {
        this.weight = weight;
    }

    /** A float, so that weight / total weight is a fraction */
    public float getWeight() {
        return weight;
    }

    public long getMinSequence() {
        return minSequence;
    }

    public void setMinSequence(long minSequence) {
        this.minSequence = minSequence;
    }

    public long getMaxSequence() {
        return maxSequence;
    }

    public void setMaxSequence(long maxSequence) {
        this.maxSequence = maxSequence;
    }

    public long getLoadedSequence() {
        return loadedSequence;
    }

    public void setLoadedSequence(long loadedSequence) {
        this.loadedSequence = loadedSequence;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
