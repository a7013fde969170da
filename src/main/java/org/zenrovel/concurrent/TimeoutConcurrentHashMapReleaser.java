/*
 * Adapts a TimeoutConcurrentHashMap's backing map to Releaser: its release step cancels the
 * scheduled task of every entry in that map and leaves the entries in place.
 */
package org.zenrovel.concurrent;

import java.util.concurrent.ConcurrentHashMap;

import org.zenrovel.opencl64.Releaser;

class TimeoutConcurrentHashMapReleaser<K, V> extends Releaser<ConcurrentHashMap<K, TimeoutConcurrentHashMap.TimeoutEntry<K, V>>>{
	
	@Override
	public String toString() {
		return "TimeoutConcurrentHashMapReleaser [toString()=" + super.toString() + "]";
	}

	public TimeoutConcurrentHashMapReleaser(ConcurrentHashMap<K, TimeoutConcurrentHashMap.TimeoutEntry<K, V>> resource) {
		super(resource);
	}

	@Override
	protected void release(ConcurrentHashMap<K, TimeoutConcurrentHashMap.TimeoutEntry<K, V>> resource) {
		resource.forEach((k, v) -> v.cancel());
	}

}
