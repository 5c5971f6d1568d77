/*
 * Ring buffer of RtpPacket slots in which producers claim the tail slot and a consumer takes the
 * head, with both sides synchronized on the queue. dequeue waits when the queue is empty, and
 * enqueue wakes it once at least jitter entries are queued. seqList is a separate table for
 * spotting repeated sequence numbers, and reset clears only that table.
 */
package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;

/**
 * Fixed ring of preallocated RtpPacket slots. enqueue() returns the slot at the tail for the
 * caller to fill, rather than taking a packet, and advances the tail past it.
 */
public class PacketQueue implements Serializable {

	private static final long serialVersionUID = -7652859439130948553L;
	private int size;
	private int firstIndex;
	private int lastIndex;
	private RtpPacket[] queue;
	private boolean waiting;
	private int[] seqList;
	private int jitter;

	public PacketQueue(int size, int pktLen) {
		this(size, pktLen, 1);
	}

	public PacketQueue(int size, int pktLen, int jitter) {
		this.size = size;
		seqList = new int[this.size];
		queue = new RtpPacket[this.size];
		for (int i = 0; i < this.size; i++) {
			queue[i] = new RtpPacket(pktLen);
		}
		lastIndex = 0;
		firstIndex = 0;
		this.jitter = jitter;
		waiting = false;
	}

	public synchronized RtpPacket dequeue() {
		if (isEmpty()) {
			waiting = true;
			try {
				wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		// After any wait, the head slot is returned and the head advances one slot, wrapping at
		// size.
		RtpPacket item = queue[firstIndex];
		firstIndex = (firstIndex + 1) % size;

		return item;
	}

	/**
	 * Example with size 4, head 0 and tail 3: the call returns slot 3 and moves the tail to 0,
	 * which equals the head, so the head moves to 1 and slots 1 to 3 remain.
	 */
	public synchronized RtpPacket enqueue() {
		RtpPacket slot = queue[lastIndex];
		lastIndex = (lastIndex + 1) % this.size;
		if (waiting && !isEmpty() && shouldNotify(this.jitter)) {
			waiting = false;
			notify();
		}
		// When the tail runs into the head, the oldest entry is dropped by moving the head just
		// past the tail.
		if (isEmpty()) {

			firstIndex = (lastIndex + 1) % this.size;
		}
		return slot;
	}

	/**
	 * Steps the head back one slot and stores the packet there, so it is dequeued next. A waiter
	 * is woken without the jitter check.
	 */
	public synchronized void addToTail(RtpPacket packet) {
		firstIndex = (firstIndex - 1 + size) % size;
		if (waiting && !isEmpty()) {
			waiting = false;
			notify();
		}
		queue[firstIndex] = packet;
	}

	/**
	 * Moves the tail back one slot, undoing the last enqueue.
	 */
	public synchronized void deleteLast() {
		lastIndex = (lastIndex - 1 + size) % size;
	}

	public void reorder() {
		synchronized (this) {
			int first = firstIndex;
			int last = lastIndex;

			// Makes one pass of adjacent swaps from head to tail, so only the largest sequence is
			// sure to reach the tail. Adding size handles a tail that has wrapped behind the head,
			// and an empty queue skips the loop.
			while ((last > firstIndex && first < last - 1)
					|| (last < firstIndex && first < last + size - 1)) {
				int p = first % size;
				first += 1;
				int q = first % size;
				if (queue[p].getSequence() > queue[q].getSequence()) {
					swapEntries(p, q);
				}
			}
		}
	}

	private void swapEntries(int p, int q) {

		RtpPacket temp = queue[p];
		queue[p] = queue[q];
		queue[q] = temp;

	}

	public boolean isUniqueSequence(int seq) {

		// Keyed by seq modulo size, so with size 20 sequences 5 and 25 share a slot, and a repeat
		// is caught only until another sequence overwrites that slot. After reset, seq 0 reads as
		// a duplicate.
		int hash = seq % this.size;
		if (seqList[hash] == seq) {
			return false;
		} else {
			seqList[hash] = seq;
			return true;
		}

	}

	public boolean shouldNotify(int jitter) {
		// Entry count with wraparound: with size 10, head 8 and tail 2, it gives (2 - 8 + 10) % 10
		// = 4.
		int dif = (lastIndex - firstIndex + size) % size;

		if (dif >= jitter) {
			return true;
		}

		return false;
	}

	public boolean isEmpty() {
		return lastIndex == firstIndex;
	}

	public boolean isFull() {
		int dif = lastIndex - firstIndex;
		// Full is one slot short of size, because a head equal to the tail means empty.
		return dif == -1 || dif == (size - 1);
	}

	public void reset() {
		for (int i = 0; i < seqList.length; i++) {
			seqList[i] = 0;
		}
	}

}
