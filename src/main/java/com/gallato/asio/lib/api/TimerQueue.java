package com.gallato.asio.lib.api;

import java.util.Arrays;

/**
 * Binary heap of waiting timers, earliest expiry first. Each timer keeps its heap slot in
 * Timer.index (-1 when not queued), so changed and remove need no search.
 */
class TimerQueue {

  private Timer[] heap = new Timer[16];

  private int size = 0;

  boolean isEmpty() {
    return this.size == 0;
  }

  Timer peek() {
    return this.size == 0 ? null : this.heap[0];
  }

  void add(final Timer t) {
    if (t.index >= 0) {
      changed(t);
      return;
    }
    if (this.size == this.heap.length) {
      this.heap = Arrays.copyOf(this.heap, this.size * 2);
    }
    set(this.size++, t);
    siftUp(t.index);
  }

  Timer poll() {
    if (this.size == 0) return null;
    final Timer first = this.heap[0];
    removeAt(0);
    return first;
  }

  void remove(final Timer t) {
    if (t.index >= 0 && t.index < this.size && this.heap[t.index] == t) {
      removeAt(t.index);
    }
  }

  /**
   * The expiry time of a queued timer has changed: move it to its new place.
   */
  void changed(final Timer t) {
    if (t.index >= 0 && t.index < this.size && this.heap[t.index] == t) {
      siftDown(siftUp(t.index));
    }
  }

  private void removeAt(final int i) {
    final Timer removed = this.heap[i];
    final Timer last = this.heap[--this.size];
    this.heap[this.size] = null;
    removed.index = -1;
    if (i < this.size) {
      set(i, last);
      siftDown(siftUp(i));
    }
  }

  private void set(final int i, final Timer t) {
    this.heap[i] = t;
    t.index = i;
  }

  private int siftUp(int i) {
    final Timer t = this.heap[i];
    while (i > 0) {
      final int parent = (i - 1) / 2;
      if (this.heap[parent].compareTo(t) <= 0) break;
      set(i, this.heap[parent]);
      i = parent;
    }
    set(i, t);
    return i;
  }

  private void siftDown(int i) {
    final Timer t = this.heap[i];
    while (true) {
      int child = 2 * i + 1;
      if (child >= this.size) break;
      if (child + 1 < this.size && this.heap[child + 1].compareTo(this.heap[child]) < 0) child++;
      if (t.compareTo(this.heap[child]) <= 0) break;
      set(i, this.heap[child]);
      i = child;
    }
    set(i, t);
  }

}
