/*
 * Supplies a thread factory that names threads with a fixed prefix plus a counter starting at 1
 * and gives each thread the same priority.
 */
package com.gallato.util.lib.api;

import java.util.concurrent.atomic.AtomicInteger;

public class Threads {

    public static class ThreadFactory implements java.util.concurrent.ThreadFactory {

        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final int priority;

        public ThreadFactory(String namePrefix) {
            // The default priority is that of the thread constructing the factory, not of
            // whichever thread later calls newThread.
            this(namePrefix, Thread.currentThread().getPriority());
        }

        public ThreadFactory(String namePrefix, int priority) {
            this.priority = priority;
            this.namePrefix = namePrefix;
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
            t.setPriority(priority);
            return t;
        }
    }
}
