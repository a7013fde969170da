package org.zenrovel.concurrent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Scheduled for an entry's expiry; removes the key only if the entry stored under it then has
 * expired, so a task left by an entry removed or replaced without cancelling removes nothing live.
 */
class CleanupTask<K, E extends TimeoutConcurrentHashMap.TimeoutEntry<K, ?>> implements Runnable {
	private final ConcurrentHashMap<K, E> map;
	private final K key;

	CleanupTask(ConcurrentHashMap<K, E> map, K key) {
		this.map = map;
		this.key = key;
	}

	@Override
	public void run() {
		// computeIfPresent checks expiry and removes in one atomic step. An entry put for the key
		// between the check and the removal is therefore never dropped.
		map.computeIfPresent(key, (k, entry) -> entry.isExpired() ? null : entry);
	}
}
