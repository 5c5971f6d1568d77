/*
 * Bounded packet queue ordered by sequence number, used by AudioPlayer. enqueue stores
 * caller-owned packets in a PriorityQueue whose comparator subtracts sequence numbers, and dequeue
 * returns the lowest. dequeue blocks while the queue is empty, and enqueue wakes it only when at
 * least jitter packets were already queued before the new one. seqList is a modulo-size table
 * behind isUniqueSequence, and reset clears it together with the queued packets.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import java.io.Serializable;
import java.util.Comparator;
import java.util.PriorityQueue;

public class PriorityPacketQueue implements Serializable {

	private static final long serialVersionUID = -7652859439130948553L;
	private int size;
	private PriorityQueue<RtpPacket> queue;
	private boolean waiting;
	private int[] seqList;
	private int jitter;

	/**
	 * Uses jitter 1, so any non-empty queue can wake the consumer.
	 */
	public PriorityPacketQueue(int size, int pktLen) {
		this.size = size;
		this.seqList = new int[this.size];
		this.queue = new PriorityQueue<RtpPacket>(this.size, new Comparator() {
			@Override
			public int compare(Object inputObject1, Object inputObject2) {
				return compareBySequence((RtpPacket) inputObject1, (RtpPacket) inputObject2);
			}
			public int compareBySequence(RtpPacket d1, RtpPacket d2) {
				// Orders packets by ascending sequence number, with no handling of sequence
				// wraparound.
				return d1.getSequence() - d2.getSequence();
			}
		});
		this.jitter = 1;
		this.waiting = false;
	}

	public PriorityPacketQueue(int size, int pktLen, int jitter) {
		this.size = size;
		this.seqList = new int[this.size];
		this.queue = new PriorityQueue<RtpPacket>(this.size, new Comparator() {
			@Override
			public int compare(Object inputObject1, Object inputObject2) {
				return compareBySequence((RtpPacket) inputObject1, (RtpPacket) inputObject2);
			}
			public int compareBySequence(RtpPacket d1, RtpPacket d2) {
				return d1.getSequence() - d2.getSequence();
			}
		});
		this.jitter = jitter;
		this.waiting = false;
		Log.d("PriorityPacketQueue", "initializing queue with size: " + this.size + " and jitter: " + this.jitter);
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

		RtpPacket item = queue.poll();

		return item;
	}

	public synchronized void enqueue(RtpPacket item) {
		// The wake check runs before the add, so the count excludes the new packet. With jitter 3,
		// a waiting consumer is woken by the fourth enqueue, when three packets are already
		// queued.
		if (waiting && !isEmpty() && shouldNotify(this.jitter)) {
			waiting = false;
			notify();
		}
		// At capacity, the head, which has the lowest sequence, is removed before the new packet
		// is added.
		if (isFull()) {
			queue.remove();
		}
		queue.add(item);
	}

	public synchronized void addToTail(RtpPacket packet) {
		enqueue(packet);
	}

	public boolean isUniqueSequence(int seq) {
		// Same modulo-size duplicate table as PacketQueue: sequences that differ by a multiple of
		// size overwrite each other's slot.
		int hash = seq % this.size;
		if (seqList[hash] == seq) {
			return false;
		} else {
			seqList[hash] = seq;
			return true;
		}

	}

	public boolean shouldNotify(int jitter) {
		 int dif = queue.size();

		 if (dif >= jitter)
		 return true;

		 return false;
	}

	public boolean isEmpty() {
		 return (queue.size()==0)? true : false;
	}

	public boolean isFull() {
		return (queue.size() >= size) ? true : false;
	}

	/**
	 * Clears the duplicate table and drops all pending packets; a consumer already waiting stays
	 * blocked until the next wake-up.
	 */
	public void reset() {
		for (int i = 0; i < seqList.length; i++) {
			seqList[i] = 0;
		}
		queue.clear();
	}
	
	public int getSize() {
		return queue.size();
	}
}
