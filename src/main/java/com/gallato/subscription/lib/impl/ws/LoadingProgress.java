package com.gallato.subscription.lib.impl.ws;

import com.gallato.model.lib.api.event.EventType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helps track the progress of the starting stored part of the application so the progress
 * messages can be sent to the user, before the live mode finishes the transition
 *
 */
public class LoadingProgress {

    private int totalWeights;
    public Map<Integer, LoadedDataType> dataTypes;

    public LoadingProgress() {
        totalWeights = 0;
        dataTypes = new HashMap<Integer, LoadedDataType>();
    }

    //Set the sequence range of a data type, with the information after we have received the current loading progress from the server,
    //this allows us to know the range each data type has loaded
    public void addSequence(int dataType, int minSequence, int maxSequence) {
        if (dataTypes.containsKey(dataType)) {
            dataTypes.get(dataType).setMinSequence(minSequence);
            dataTypes.get(dataType).setMaxSequence(maxSequence);
        }
    }

    /**
     * Position types get what remains of 100 after controls and passings. For example, a non-route
     * event with 20, 34 and 18 gives 20, 5 and 75. A ROUTE_SPORT event gives 0, 5 and 95. With
     * both 18 and 19 the total is 175.
     */
    public void calculateWeights(List<Integer> subscribedTypes, EventType eventType) {

        if (subscribedTypes.contains(101)) {
            addDataType(101, 0);
        }

        int weight = 0;
        if (subscribedTypes.contains(20)) {
            weight = (!EventType.ROUTE_SPORT.equals(eventType))?20:0;
            addDataType(20, weight);
        }

        if (subscribedTypes.contains(34)) {
            addDataType(34, 5);
            weight += 5;
        }

        if (subscribedTypes.contains(18)) {
            addDataType(18, 100-weight);
        }

        if (subscribedTypes.contains(19)) {
            //Position raw and snapped share the same sequences, so each one gets the remaining weight
            addDataType(19, 100-weight);
        }

        if (subscribedTypes.contains(104)) {
            addDataType(104, 0);
        }

        if (subscribedTypes.contains(36)) {
            addDataType(36, 0);
        }
    }

    /**
     * Re-adding a type subtracts its old weight first, so totalWeights stays the sum of current
     * entries. The new entry also drops any sequence range and progress stored before.
     */
    public void addDataType(int dataType, int weightPercentage) {
        if (dataTypes.containsKey(dataType)) {
            this.totalWeights -= dataTypes.get(dataType).getWeight();
        }
        LoadedDataType loadedDataType = new LoadedDataType(dataType, weightPercentage);
        dataTypes.put(dataType, loadedDataType);
        this.totalWeights += loadedDataType.getWeight();
    }

    /**
     * Unknown types report 0.
     */
    public long getLoadedSequence(int dataType) {
        if (dataTypes.containsKey(dataType)) {
            return dataTypes.get(dataType).getLoadedSequence();
        }
        return 0;
    }

    public void endSequence(int dataType) {
        if (dataTypes.containsKey(dataType)) {
            dataTypes.get(dataType).setProgress(1.f);
        }
    }

    public void updateProgress(int dataType, float progress) {
        if (dataTypes.containsKey(dataType)) {
            dataTypes.get(dataType).setProgress(progress);
        }
    }

    /**
     * Sequences outside the stored range are dropped; both bounds are inclusive.
     */
    public void updateSequence(int dataType, long sequence) {
        if (dataTypes.containsKey(dataType)) {
            LoadedDataType loadedDataType = dataTypes.get(dataType);
            if (loadedDataType.getMinSequence() <= sequence && loadedDataType.getMaxSequence() >= sequence) {
                loadedDataType.setLoadedSequence(sequence);
            }
        }
    }

    public float getProgress() {
        float progress = 0.f;
        for (int dataType : dataTypes.keySet()) {
            progress += (dataTypes.get(dataType).getProgress()*(dataTypes.get(dataType).getWeight()/totalWeights));
        }
        return progress;
    }
}
