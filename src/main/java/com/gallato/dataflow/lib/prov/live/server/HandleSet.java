/*
 * Hands out integer handles, always the lowest one not in use. For example, with 0, 1 and 2 taken
 * and 1 freed, the next handle is 1.
 */
package com.gallato.dataflow.lib.prov.live.server;

import java.util.BitSet;

public class HandleSet {
    private final BitSet handleSet = new BitSet(64);
    
    public HandleSet() {}

    public int newHandle() {
        int i = handleSet.nextClearBit(0);
        handleSet.set(i);
        return i;
    }
    
    public void freeHandle(int i) {
        handleSet.clear(i);
    }
}
