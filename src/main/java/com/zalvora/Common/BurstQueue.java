/*
 * Keeps track of which slots of a fixed ring of frame slots are queued; it stores only slot
 * indexes. nextIndex reserves the tail slot, poll releases the oldest slot, and indexAt walks the
 * queue from the oldest entry. All state is guarded by the instance lock. reset(n) must run first,
 * because nextIndex returns -1 while the capacity is below 2.
 */
package com.zalvora.Common;

/**
 * A ring of frame-slot indexes over the burst buffers. Of its capacity n slots at most n - 1 are
 * in use at once. The queued entries run from the start (oldest) slot onwards; the ring is
 * wrapped while they run past the end of the slot array.
 */
public class BurstQueue {

	private int capacity = 0;
	private int count = 0;
	private int start = 0;
	private boolean wrapped = false;

	public synchronized void reset(int n) {
		capacity = n;
		reset();
	}

	public synchronized void reset() {
		count = 0;
		start = 0;
		wrapped = false;
	}

	public synchronized int getCount() {
		return count;
	}

	public int size() {
		return getCount();
	}

	public synchronized int getCapacity() {
		return capacity;
	}

	public int capacity() {
		return getCapacity();
	}

	public synchronized boolean isFull() {
		// One slot always stays free, so with capacity 4 the queue is full at 3 entries.
		return count >= capacity - 1;
	}

	public synchronized boolean isEmpty() {
		return count == 0;
	}

	/**
	 * Reserves the next slot at the tail and returns its index. When full, returns -1, or with
	 * wrap the oldest entry is given up for it.
	 */
	public synchronized int nextIndex(boolean wrap) {
		if (capacity < 2) return -1;
		if (count >= capacity - 1) {
			if (!wrap) return -1;
			// Full with wrap: the head moves past the oldest slot so that its index can be handed
			// out again. For example, with capacity 4, start 0 and count 3, start becomes 1 and
			// count 2, and the new index is (1 + 2) % 4 = 3.
			start = (start + 1) % capacity;
			count--;
			wrapped = true;
		}
		int index = (start + count) % capacity;
		// An index below start means the tail has run past the end of the array and back to slot
		// 0.
		if (index < start) wrapped = true;
		count++;
		return index;
	}

	/** Removes the oldest entry and returns its slot index, or -1 when empty. */
	public synchronized int poll() {
		if (count == 0) return -1;
		int index = start;
		start = (start + 1) % capacity;
		count--;
		// Once the head itself comes round to slot 0, the queued entries no longer cross the end
		// of the array.
		if (start == 0) wrapped = false;
		return index;
	}

	/** Slot index of the i-th queued entry, counted from the oldest. */
	public synchronized int indexAt(int i) {
		// With capacity 0 the index is passed through unchanged, which avoids a modulo by zero.
		return capacity > 0 ? (start + i) % capacity : i;
	}

	public int getIndex(int i) {
		return indexAt(i);
	}

	public synchronized void copyFrom(BurstQueue other) {
		synchronized (other) {
			capacity = other.capacity;
			count = other.count;
			start = other.start;
			wrapped = other.wrapped;
		}
	}

	public synchronized boolean isWrapped() {
		return wrapped;
	}

	public synchronized void setWrapped(boolean wrapped) {
		this.wrapped = wrapped;
	}

	public synchronized int getStartIndex() {
		return start;
	}

	public synchronized void setStartIndex(int start) {
		this.start = start;
	}
}
