/*
 * Builds keyed presence subscription messages from DialerService.subscriptions and keeps resending
 * them through SIPProvider until stopped. run waits until the subscription source is loaded. It
 * then compares the current keys with DialerService.lastContacts, queueing either every contact or
 * only the additions and removals. sendPendingSubscriptions then loops over a sorted snapshot of
 * the queue, passing each entry's key along so removeSubscription can later drop it. The pending
 * map, the running flag and the static DialerService lists are shared with other threads, and
 * stopSending ends the loop by clearing running, interrupting and joining.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queues presence subscriptions and keeps sending them through the SIP provider until stopped.
 */
public class SubscriptionThread extends Thread {

	private SIPProvider provider;
	/**
	 * Keys come from nextKey in rising order, so the TreeMap yields entries in the order they were
	 * queued.
	 */
	private SortedMap<Integer, Subscription> pending = Collections.synchronizedSortedMap(new TreeMap<Integer, Subscription>());
	private volatile boolean running = false;
	private final AtomicInteger nextKey = new AtomicInteger();

	public SubscriptionThread(SIPProvider provider) {
		this.provider = provider;
	}

	/**
	 * Drops the entry queued under the key, whose subscription the switch has acknowledged.
	 */
	void removeSubscription(int key) {
		pending.remove(key);

		Log.i("jdoe", "jdoe: removing sub "+key);
	}
	
	void addSubscription(int type, String value) {
		pending.put(nextKey.incrementAndGet(), new Subscription(type, value));
		// The interrupt cuts short the sender's sleep so the new entry goes out on the next pass.
		// The loop catches the resulting InterruptedException and carries on.
		if (running) this.interrupt();
	}
	
	@Override
	public void run () {
		running = true;

		// Polls every 100 ms until the subscription source exists or stopSending clears running.
		// Interrupts are only logged, and the wait continues.
		while (DialerService.subscriptions == null)
		{
			if (!running) return;
			try
			{
				synchronized (DialerService.loadLock)
				{
					
					DialerService.loadLock.wait(100);
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();				
			}
		}
		syncSubscriptions();
	}

	void syncSubscriptions() {
		updateSubscriptions();
		sendPendingSubscriptions();
	}

	private void updateSubscriptions() {
		if (DialerService.lastContacts == null || DialerService.lastContacts.size() == 0) {
			// With no previous contact list, every current key is recorded and the whole set is
			// queued.
			DialerService.lastContacts = new ArrayList<String>(DialerService.subscriptions.getKeys());
			queueAllSubscriptions();
		}
		else queueSubscriptionChanges();
	}

	private void queueAllSubscriptions() {
		queueSubscriptionBatches(DialerService.subscriptions.getKeys());
		// With no contacts at all, a single type 0 "*" entry is queued instead.
		if (pending.size() == 0) pending.put(nextKey.incrementAndGet(), new Subscription(0, "*"));
	}

	private void queueSubscriptionChanges() {
		// The "*" entry is queued first, so its key is the lowest and it is sent ahead of the
		// changes.
		pending.put(nextKey.incrementAndGet(), new Subscription(0, "*"));
		ArrayList<String> added = new ArrayList<String>(DialerService.subscriptions.getKeys());
		ArrayList<String> removed = new ArrayList<String>(DialerService.lastContacts);

		// Example: last {A,B}, now {B,C}. Added becomes [C] and is queued as batches, while
		// removed becomes [A] and is queued as type 1 and dropped from lastContacts and the call
		// log.
		added.removeAll(DialerService.lastContacts);
		queueSubscriptionBatches(new HashSet<String>(added));
		DialerService.lastContacts.addAll(added);
		
		removed.removeAll(DialerService.subscriptions.getKeys());
		DialerService.lastContacts.removeAll(removed);
		for (int i=0;i<removed.size();i++)
		{
			pending.put(nextKey.incrementAndGet(), new Subscription(1, removed.get(i)));
			if(provider.callLog.containsContact(removed.get(i)))
			{
				provider.callLog.removeContact(removed.get(i));
			}
		}
	}

	private void queueSubscriptionBatches(Set<String> subs) {
		StringBuilder batch = new StringBuilder();
		
		for (String number: subs) {
			StringBuilder subscription = buildSubscriptionString(number, DialerService.subscriptions.get(number));
			// each batch is kept below 375 characters
			if (batch.length() + subscription.length() < 375) {
				batch.append(subscription);
				batch.append(";");
			}
			else {
				pending.put(nextKey.incrementAndGet(), new Subscription(0, batch.toString()));
				batch.setLength(0);
				batch.append(subscription);
				batch.append(";");
			}
		}
		
		if (batch.length() != 0) {
			pending.put(nextKey.incrementAndGet(), new Subscription(0, batch.toString()));
		}
	}
	
	/**
	 * Produces "name1","name2"<number>. Batches join these strings with ";".
	 */
	private static StringBuilder buildSubscriptionString(String number, List<String> names)
	{
		StringBuilder subscription = new StringBuilder();
		
		try {

			for (String name: names) {
				if (subscription.length() != 0) subscription.append(",");
				subscription.append("\"").append(name).append("\"");
			}
			subscription.append("<").append(number).append(">");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return subscription;
	}
	
	private void sendPendingSubscriptions() {
		while (running) {
			try {
				// When not registered, it waits one second once and then sends anyway.
				if (!SIPProvider.registered) {
					Thread.sleep(1000);
				}
				// Iterating a copy lets entries be added or removed while a pass is under way.
				SortedMap<Integer, Subscription> pendingCopy = new TreeMap<Integer, Subscription>(pending);
				// An empty queue records the current keys as the last known contacts and saves them.
				// The loop still keeps running.
				if (pendingCopy.size() == 0) {
					DialerService.lastContacts.clear();
					DialerService.lastContacts.addAll(DialerService.subscriptions.getKeys());
					provider.saveLastContacts();
				}
				for (Map.Entry<Integer, Subscription> entry: pendingCopy.entrySet()) {
					if (!running) break;
					Integer key = entry.getKey();
					Subscription sub = entry.getValue();
					// Empty values are skipped, such as a batch queued before anything was
					// appended.
					if (sub.value.length() == 0) continue;
					provider.sendSubscription(sub.value, sub.type, key);
					Log.i("jdoe", "jdoe testing sending subscription"+sub.value+ " and type "+sub.type);
					Thread.sleep(30);
					Log.i("jdoe", "jdoe: sending sub "+key);
				}
				// Entries stay queued until removeSubscription drops them, so each one is resent
				// every pass.
				Thread.sleep(3000);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * join blocks until run returns after the loop sees running cleared.
	 */
	public synchronized void stopSending() {
		if (running) {
			running = false;
			this.interrupt();
			try {
				this.join();
				Log.d("MobileDialer", getName() + " exited successully.");
			} catch (InterruptedException e) {
				Log.e("jdoe", e.getMessage());
			}
		}
	}
	
	private class Subscription {
		
		int type;
		String value;

		public Subscription(int type, String value) {
			this.type = type;
			this.value = value;
		}
	}
}
