/*
 * Wraps a ConcurrentHashMap whose values are TimeoutEntry records, each holding the value, a
 * System.nanoTime start, a timeout in nanoseconds and a task on one shared scheduler thread that
 * is due when the timeout elapses. Each write builds a new entry, which schedules its task, and
 * cancels the entry it displaces or discards. Reads treat an entry as absent once its remaining
 * time is negative and drop it from the backing map on the spot, while size, the views and the
 * bulk operations sweep expired entries first. A releaser holding only the backing map is
 * registered with a Cleaner and cancels every task when it runs. Most public operations first call
 * checkNotClosed, which throws IllegalStateException once that releaser reports itself released.
 */
package org.zenrovel.concurrent;

import java.lang.ref.Cleaner;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A thread-safe implementation of HashMap that maintains the same guarantees
 * while adding support for per-entry timeout/expiration.
 * 
 * <p> Timeout-specific methods include:
 * <ul>
 * <li>{@link #computeIfAbsentOrRefresh(K, Function)}
 * <li>{@link #getAndRefresh(K)}
 * <li>{@link #getRemainingTime(K)}
 * <li>{@link #refresh(K)}
 * <li>{@link #refresh(K, long)}
 * </ul>
 * 
 * <p>All other methods respect existing {@link java.util.Map} and {@link java.util.concurrent.ConcurrentMap}
 * contracts.
 */
public class TimeoutConcurrentHashMap<K, V> extends AbstractMap<K, V> implements Map<K, V> {

    /**
     * Backing store from key to TimeoutEntry wrapper; the same instance is handed to every entry,
     * to each scheduled CleanupTask and to the releaser.
     */
    private final ConcurrentHashMap<K, TimeoutEntry<K, V>> map;

    /**
     * Iterates live entries as detached SimpleEntry copies, so setValue on a returned entry
     * changes only the copy, never the map. hasNext looks one entry ahead and parks it in
     * nextEntry.
     */
    private class EntryIterator implements Iterator<Map.Entry<K, V>> {
        private final Iterator<Map.Entry<K, TimeoutEntry<K, V>>> iterator;
        private Map.Entry<K, V> nextEntry;
        /**
         * Key of the entry last returned by next; cleared by remove, so a second remove in a row
         * throws.
         */
        private K lastKey;

        @SuppressWarnings("unchecked")
        private EntryIterator() {
            this.iterator = map.entrySet().iterator();
        }

        @Override
        public boolean hasNext() {
            // Advances the backing iterator past expired entries; an entry already fetched is kept
            // until next hands it out.
            if (nextEntry != null) {
                return true;
            }
            while (iterator.hasNext()) {
                Map.Entry<K, TimeoutEntry<K, V>> entry = iterator.next();
                TimeoutEntry<K, V> timeoutEntry = entry.getValue();
                if (!timeoutEntry.isExpired()) {
                    // Expiry is judged at look-ahead time, so an entry that expires between
                    // hasNext and next is still returned.
                    nextEntry = new AbstractMap.SimpleEntry<>(entry.getKey(), timeoutEntry.getValue());
                    return true;
                }
            }
            return false;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (nextEntry == null && !hasNext()) {
                throw new NoSuchElementException();
            }
            Map.Entry<K, V> entry = nextEntry;
            nextEntry = null;
            lastKey = entry.getKey();
            return entry;
        }

        @Override
        public void remove() {
            // Removes the key last returned by next, even after a hasNext look-ahead, and cancels
            // its task.
            if (lastKey == null) {
                throw new IllegalStateException();
            }
            // Goes through the outer remove, which removes by key alone, so whatever entry is
            // stored under that key at this moment is the one removed.
            TimeoutConcurrentHashMap.this.remove(lastKey);
            lastKey = null;
        }
    }

    /**
     * One scheduler thread shared by all instances runs every entry's removal task, so a slow task
     * delays expiry for every map. It is a daemon, so it does not keep a program alive.
     */
    private final static ScheduledExecutorService cleanupExecutor;

    static {
    	cleanupExecutor = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().daemon().factory());
    }

    /*
     * When resource tracking is done correctly, closing the TimeoutConcurrentHashMap - explicitly by the caller, or implicitly
     * by garbage collection, means we should cancel all the TimeoutEntry member objects of the map,
     * to de-schedule any pending cleanupTask from the ScheduledExecutorService
     */
	private final long defaultTimeout;
	private final AtomicBoolean closed;

	/**
	 * Shared Cleaner whose thread runs each map's releaser once that map becomes phantom
	 * reachable.
	 */
	private static final Cleaner clr = Cleaner.create();
	private TimeoutConcurrentHashMapReleaser<K, V> releaser;
	
	@Override
	public String toString() {
		// Delegates to the backing map, so the output shows TimeoutEntry strings, including
		// expired entries that have not yet been swept.
		return this.map.toString();
	}

    /**
     * Static, so an entry refers to the backing map rather than to the outer object. Key and value
     * never change; start time, timeout and task do, and lock keeps refresh and cancel from
     * interleaving, so a cancel cannot hit the old task while a refresh is swapping in the new
     * one.
     */
    @SuppressWarnings("unchecked")
	static class TimeoutEntry<K, V> {
    	
		private final K key;
		private final V value;

		@Override
		public String toString() {
			return "TimeoutEntry [value=" + value + ", putTime=" + putTime + ", timeOut=" + timeOut + "]";
		}


		/**
		 * Field initialisers run before the constructor body, so putTime is already set when the
		 * constructor computes the first delay from getRemaining.
		 */
		private long putTime = System.nanoTime();

        /**
         * Timeout in nanoseconds, added to putTime. A zero or negative value gives a delay of zero
         * or less, which the scheduler runs at once, and the entry reads as expired as soon as any
         * time passes.
         */
        private long timeOut;
        private ScheduledFuture<?> cleanupTask;
		private ConcurrentHashMap<K, TimeoutEntry<K, V>> map;
		private ReentrantLock lock = new ReentrantLock();

        public V getValue() {
			return value;
		}

		/**
		 * Scheduling happens inside the constructor, so every TimeoutEntry built, even one that is
		 * never stored, owns a pending task until cancel is called; every method here that
		 * discards a candidate cancels it.
		 */
		protected TimeoutEntry(ConcurrentHashMap<K, TimeoutEntry<K, V>> map, K key, V value, long timeOut) {
			this.map = map;
			this.key = key;
			this.value = value;
			this.timeOut = timeOut;
			this.cleanupTask = cleanupExecutor.schedule(
					new CleanupTask<K, TimeoutEntry<K, V>>(this.map, this.key),
					getRemaining(), TimeUnit.NANOSECONDS);
		}

        public void setPutTime(long putTime) {
			this.putTime = putTime;
		}

		public void setTimeOut(long timeOut) {
			this.timeOut = timeOut;
		}

		public long getPutTime() {
			return putTime;
		}

		public long getTimeOut() {
			return timeOut;
		}

        /**
         * Restarts the clock with a new timeout: the old task is cancelled without interrupting a
         * run already in progress, and a new one is scheduled for the full newTimeout from now.
         */
        public void refresh(long newTimeout) {
            lock.lock();
            try {
                this.putTime = System.nanoTime();
                this.timeOut = newTimeout;
                this.cleanupTask.cancel(false);
                this.cleanupTask = cleanupExecutor.schedule(
                								new CleanupTask<K, TimeoutEntry<K, V>>(this.map, this.key),
                								getRemaining(), TimeUnit.NANOSECONDS);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Same as refresh(long), keeping the current timeOut.
         */
        public void refresh() {
            lock.lock();
            try {
                this.putTime = System.nanoTime();
                this.cleanupTask.cancel(false); 
                this.cleanupTask = cleanupExecutor.schedule(
                        						new CleanupTask<K, TimeoutEntry<K, V>>(this.map, this.key),
                        						getRemaining(), TimeUnit.NANOSECONDS);
            } finally {
                lock.unlock();
            }
        }

        /**
         * Nanoseconds left. Example: putTime 1_000, timeOut 500 and now 1_400 give 100; at now
         * 1_600 the result is -100. The subtraction form stays correct across nanoTime wraparound.
         */
        public long getRemaining() {
            return putTime + timeOut - System.nanoTime();
        }

        /**
         * Strictly negative: with exactly 0 remaining the entry still counts as live.
         */
        public boolean isExpired() {
            if (getRemaining() < 0) {
                return true;
            }
            return false;
        }

        /**
         * Stops only the scheduled task; it does not remove the entry from the map.
         */
        public void cancel() {
            lock.lock();
            try {
                this.cleanupTask.cancel(false);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Creates an empty map with the default timeout and the given initial capacity.
     *
     * @param defaultTimeout the default timeout in nanoseconds
     */
    public TimeoutConcurrentHashMap(long defaultTimeout, int initialCap) {
        // initialCap goes straight to ConcurrentHashMap, which throws IllegalArgumentException for
        // a negative value.
        this.map = new ConcurrentHashMap<>(initialCap);
        this.defaultTimeout = defaultTimeout;
        this.closed = new AtomicBoolean(false);
        // The releaser gets the backing map, not this object, so registering it with clr does not
        // keep this map reachable and the Cleaner can still fire.
        this.releaser = new TimeoutConcurrentHashMapReleaser<K, V>(map);
        clr.register(this, this.releaser);
    }

    /**
     * Creates an empty map with the default timeout, and the given capacity and load factor
     *
     * @param defaultTimeout the default timeout in nanoseconds
     */
    public TimeoutConcurrentHashMap(long defaultTimeout, int initialCap, float loadFactor) {
        this.map = new ConcurrentHashMap<>(initialCap, loadFactor);
        this.defaultTimeout = defaultTimeout;
        this.closed = new AtomicBoolean(false);
        this.releaser = new TimeoutConcurrentHashMapReleaser<K, V>(map);
        clr.register(this, this.releaser);
    }

    /**
     * Creates an empty map with the default timeout and the default
     * initial capacity and load factor.
     *
     * @param defaultTimeout the default timeout in nanoseconds
     */
    public TimeoutConcurrentHashMap(long defaultTimeout) {
        this.map = new ConcurrentHashMap<>();
        this.defaultTimeout = defaultTimeout;
        this.closed = new AtomicBoolean(false);
        this.releaser = new TimeoutConcurrentHashMapReleaser<K, V>(map);
        clr.register(this, this.releaser);
    }

    /**
     * Sweeps expired entries out of the given backing map with removeIf; static and map-only, it
     * needs no outer instance.
     */
    static <K, V> void cleanup(ConcurrentHashMap<K, TimeoutEntry<K, V>> map) {
        map.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }

    @Override
    public V put(K key, V value) {
        return put(key, value, defaultTimeout);
    }

    /**
     * Always stores a fresh entry with a restarted clock, even when the key already holds a live
     * entry.
     */
    public V put(K key, V value, long timeout) {
        checkNotClosed();

        // The entry and its task exist before the map write, so the stored entry has a task from
        // the moment it becomes visible.
        TimeoutEntry<K, V> entry = new TimeoutEntry<>(map, key, value, timeout);
        TimeoutEntry<K, V> oldEntry = map.put(key, entry);

        if (oldEntry == null) {
            return null;
        }

        // The displaced entry's task is cancelled; left alone it would still run on schedule.
        oldEntry.cancel();

        return oldEntry.getValue();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return putIfAbsent(key, value, defaultTimeout);
    }

    public V putIfAbsent(K key, V value, long timeout) {
        checkNotClosed();

        // ConcurrentHashMap.putIfAbsent needs the value up front, so a candidate entry, with its
        // task, is built before knowing whether it will be stored.
        TimeoutEntry<K, V> newEntry = new TimeoutEntry<>(map, key, value, timeout);
        // Any stored entry counts as present here, expired or not, so its value is returned and
        // nothing is stored.
        TimeoutEntry<K, V> oldEntry = map.putIfAbsent(key, newEntry);
        if (oldEntry == null) {
            return null;
        }

        // The candidate lost, so its task is cancelled.
        newEntry.cancel();

        return oldEntry.getValue();
    }

    public V computeIfAbsentOrRefresh(K key, Function<? super K, ? extends V> mappingFunction) {
        return computeIfAbsentOrRefresh(key, mappingFunction, defaultTimeout);
    }

    /**
     * Looks up or builds the entry atomically, then refreshes whatever entry came back with the
     * given timeout. A freshly built entry is thus scheduled twice, once in its constructor and
     * again by refresh, which cancels the first task. A null from mappingFunction stores nothing
     * and returns null.
     */
    public V computeIfAbsentOrRefresh(K key, Function<? super K, ? extends V> mappingFunction, long timeout) {
        checkNotClosed();

        TimeoutEntry<K, V> ret =
            map.computeIfAbsent(key, k -> {
                V val = mappingFunction.apply(k);
                if (val == null) {
                    return null;
                }
                return new TimeoutEntry<>(map, k, val, timeout);
            });

        if (ret == null) {
            return null;
        }

        // The refresh runs outside the atomic section, so it acts on the entry returned above even
        // if another thread has replaced the key since.
        ret.refresh(timeout);

        return ret.getValue();
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        return computeIfAbsent(key, mappingFunction, defaultTimeout);
    }

    /**
     * Unlike computeIfAbsentOrRefresh, an existing entry is returned unchanged, with its clock
     * untouched.
     */
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction, long timeout) {
        checkNotClosed();

        TimeoutEntry<K, V> ret = 
            map.computeIfAbsent(key, k -> {
	            V val = mappingFunction.apply(k);
	            if (val == null) {
	                return null;
	            }
	            return new TimeoutEntry<>(map, k, val, timeout);
            });

        if (ret == null) {
            return null;
        }

        return ret.getValue();
    }


    /**
     * An expired entry is treated as absent and removed. When the function returns the very same
     * value instance, the old entry and its clock are kept; any other non-null value gets a new
     * entry that inherits the old entry's timeout, not defaultTimeout, with a restarted clock.
     */
    @Override
    public V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        checkNotClosed();

        TimeoutEntry<K, V> newEntry = 
        	map.computeIfPresent(key, (k, oldEntry) -> {
	            if (oldEntry.isExpired()) {
	            	oldEntry.cancel();
	                return null;
	            }
	            V oldValue = oldEntry.getValue();
	            V newValue = remappingFunction.apply(k, oldValue);

	            if (newValue == null) {
	                oldEntry.cancel();
	                return null;
	            }

	            // Identity, not equals: an equal but distinct value still yields a new entry and a
	            // restarted clock.
	            if (newValue == oldValue) {
	                return oldEntry;
	            }

	            oldEntry.cancel();
	            return new TimeoutEntry<>(map, k, newValue, oldEntry.getTimeOut());
           }
       );

       return newEntry != null ? newEntry.getValue() : null;
    }

    @Override
    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction) {
        return compute(key, remappingFunction, defaultTimeout);
    }

    /**
     * An expired entry is shown to the function as null, as if absent. Example: an expired entry
     * holds 5, the function sees null and returns 7, so the old task is cancelled and a new entry
     * with the given timeout is stored. Returning the same instance as a live old value keeps the
     * old entry and its clock.
     */
    public V compute(K key, BiFunction<? super K, ? super V, ? extends V> remappingFunction, long timeout) {
        checkNotClosed();

        TimeoutEntry<K, V> newEntry = map.compute(key, (k, oldEntry) -> {
           V oldValue = (oldEntry == null || oldEntry.isExpired()) ? null : oldEntry.getValue();
           V newValue = remappingFunction.apply(k, oldValue);

           if (newValue == null) {
        	   if (oldEntry != null)
        		   oldEntry.cancel();
               return null;
           } else if ((oldEntry != null) && (newValue == oldValue)) {
               return oldEntry;
           }

           if (oldEntry != null)
        	   oldEntry.cancel();
           return new TimeoutEntry<>(map, k, newValue, timeout);
       });

       return newEntry != null ? newEntry.getValue() : null;
    }

    @Override
    public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
        return merge(key, value, remappingFunction, defaultTimeout);
    }

    public V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction, long timeout) {
        checkNotClosed();

        // ConcurrentHashMap.merge calls the lambda only when the key is present; otherwise the
        // candidate built here is stored as is, with its task already scheduled.
        TimeoutEntry<K, V> result = map.merge(key, new TimeoutEntry<>(map, key, value, timeout), (oldEntry, newEntry) -> {
            if (oldEntry.isExpired()) {
                // An expired old entry is replaced by the candidate, and its own task is cancelled.
                oldEntry.cancel();
                return newEntry;
            }

            V oldValue = oldEntry.getValue();
            // The remapping function sees plain values, never entries.
            V newValue = remappingFunction.apply(oldValue, newEntry.getValue());
            
            if (newValue == null) {
                oldEntry.cancel();
                newEntry.cancel();
               return null;
            } else if (newValue == oldValue) {
            	// The same instance came back, so the candidate is dropped and the old entry keeps
            	// its clock.
            	newEntry.cancel();
                return oldEntry;
            }

            oldEntry.cancel();
            newEntry.cancel();
            // Neither the old entry nor the candidate is kept, so a third entry with its own task
            // is built from the merged value.
            return new TimeoutEntry<>(map, key, newValue, timeout);
        });

        return result != null ? result.getValue() : null;
    }


    @Override
    public V get(Object key) {
        checkNotClosed();

        TimeoutEntry<K, V> entry = map.get(key);

        // Expiry is checked here rather than left to the task, since the task runs on a single
        // thread shared by every map and may lag.
        if (entry != null && !entry.isExpired()) {
            return entry.getValue();
        }

        if (entry != null) {
            // An expired entry is removed on read rather than waiting for its task, unless another
            // entry has been stored under the key meanwhile.
            map.remove(key, entry);
            // Cancelled even when remove(key, entry) fails, since in that case the entry is no
            // longer stored either.
            entry.cancel();
        }

        return null;
    }

    @Override
    public V getOrDefault(Object key, V defaultValue) {
        // Goes through get, so an expired key yields defaultValue and is removed as a side effect.
        V value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Same check as get, but a live entry gets a restarted clock with newTimeout before its value
     * is returned; an expired entry is removed and null returned, never revived.
     */
    public V getAndRefresh(K key, long newTimeout) {
        checkNotClosed();

        TimeoutEntry<K, V> entry = map.get(key);

        if (entry != null && !entry.isExpired()) {
            entry.refresh(newTimeout);
            return entry.getValue();
        }

        if (entry != null) {
            map.remove(key, entry);
            entry.cancel();
        }

        return null;
    }

    /**
     * Like getAndRefresh(K, long), keeping each entry's own timeout.
     */
    public V getAndRefresh(K key) {
        checkNotClosed();

        TimeoutEntry<K, V> entry = map.get(key);

        if (entry != null && !entry.isExpired()) {
            entry.refresh();
            return entry.getValue();
        }

        if (entry != null) {
            map.remove(key, entry);
            entry.cancel();
        }

        return null;
    }

    @Override
    public V remove(Object key) {
        checkNotClosed();

        // Removes by key alone and returns the value of whichever entry was stored.
        TimeoutEntry<K, V> entry = map.remove(key);
        if (entry == null) {
            return null;
        }

        entry.cancel();

        return entry.getValue();
    }

    @Override
    public boolean remove(Object key, Object value) {
        checkNotClosed();

        /*
         * We may return false if the map does not contain (key,value) -> though we
         * may still be able to remove an ineffective existing (key,value) entry
         */

        // The stored entry is the probe, so the backing remove, which compares by identity, takes
        // it out only if it is still the one stored.
        TimeoutEntry<K, V> entry = map.get(key);
        // Order matters: the backing remove runs only after the value matched, and the task is
        // cancelled only if that remove succeeded.
        if (entry != null && 
        	Objects.equals(entry.getValue(), value) && 
        	map.remove(key, entry)) {
        	entry.cancel();
        	return true;
        }

        return false;
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return replace(key, oldValue, newValue, defaultTimeout);
    }

    /**
     * Expired entries count as absent. On success the new value gets a fresh entry with the given
     * timeout and a restarted clock.
     */
    public boolean replace(K key, V oldValue, V newValue, long timeout) {
        checkNotClosed();

        TimeoutEntry<K, V> oldEntry = map.get(key);
        if (oldEntry == null || oldEntry.isExpired() || !Objects.equals(oldEntry.getValue(), oldValue)) {
            return false;
        }

        TimeoutEntry<K, V> newEntry = new TimeoutEntry<>(map, key, newValue, timeout);
        // Atomic compare by entry identity; if another thread changed the key meanwhile, the unused
        // entry is cancelled and false is returned.
        if (map.replace(key, oldEntry, newEntry)) {
        	oldEntry.cancel();
        	return true;
        }

        newEntry.cancel();
        return false;
    }

    @Override
    public V replace(K key, V value) {
        return replace(key, value, defaultTimeout);
    }

    /**
     * Returns null both when the key is absent or expired and when a concurrent change wins the
     * race, so null does not tell the two apart.
     */
    public V replace(K key, V value, long timeout) {
        checkNotClosed();

        TimeoutEntry<K, V> oldEntry = map.get(key);
        if (oldEntry == null || oldEntry.isExpired()) {
            return null;
        }

        TimeoutEntry<K, V> newEntry = new TimeoutEntry<>(map, key, value, timeout);
        if (map.replace(key, oldEntry, newEntry)) {
        	V oldValue = oldEntry.getValue();
        	oldEntry.cancel();
        	return oldValue;
        }

        newEntry.cancel();
        return null;
    }


    @Override
    public boolean containsKey(Object key) {
        checkNotClosed();

        // Goes through get, so an expired entry is removed as a side effect.
        if (get(key) != null)	
        	return true;

        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        checkNotClosed();

        // Sweeps first, then filters anyway, because entries can expire between the sweep and the
        // scan, which is linear in the map size.
        cleanupExpired();
        return map.values()
                .stream()
                .filter(entry -> !entry.isExpired())
                .anyMatch(entry -> Objects.equals(entry.getValue(), value));
    }

    @Override
    public int size() {
        checkNotClosed();

        // The count may be stale by the time it is returned, since entries keep expiring and other
        // threads keep writing.
        cleanupExpired();
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        checkNotClosed();

        cleanupExpired();
        return map.isEmpty();
    }

    /**
     * Nanoseconds left, or -1 when the key is absent or expired. Example: remaining 250 returns
     * 250; remaining -3 removes the entry and returns -1; remaining exactly 0 returns 0.
     */
    public long getRemainingTime(K key) {
        checkNotClosed();

        TimeoutEntry<K, V> entry = map.get(key);
        if (entry == null) return -1L;

        long rem = entry.getRemaining();
        if (rem < 0) {
            map.remove(key, entry);
            entry.cancel();
            return -1L;
        }

        return rem;
    }

    /**
     * True only for a live entry, whose clock restarts with its own timeout; an expired entry is
     * removed and false returned.
     */
    public boolean refresh(K key) {
        checkNotClosed();

        TimeoutEntry<K, V> entry = map.get(key);

        if (entry != null && !entry.isExpired()) {
            entry.refresh();
            return true;
        }

        if (entry != null) {
            map.remove(key, entry);
            entry.cancel();
        }

        return false;
    }

    /**
     * Like refresh(K), but the live entry also takes newTimeout as its timeout from now on.
     */
    public boolean refresh(K key, long newTimeout) {
        checkNotClosed();

        TimeoutEntry<K, V> entry = map.get(key);

        if (entry != null && !entry.isExpired()) {
            entry.refresh(newTimeout);
            return true;
        }

        if (entry != null) {
            map.remove(key, entry);
            entry.cancel();
        }

        return false;
    }


    @Override
    public void forEach(BiConsumer<? super K, ? super V> action) {
        checkNotClosed();

        cleanupExpired();
        // The filter repeats the expiry check for entries that expire after the sweep; the action
        // gets the unwrapped value.
        map.forEach((key, val) -> {
            if (!val.isExpired()) {
                action.accept(key, val.getValue());
            }
        });
    }

    @Override
    public void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) {
        checkNotClosed();

        // Every live entry gets a new entry and clock, even if the function returns the same
        // value; expired entries and those mapped to null are removed.
        map.keySet().forEach(k -> map.computeIfPresent(k, (key, entry) -> {
            if (entry.isExpired()) {
                entry.cancel();
                return null;
            }

            // Each key is updated atomically on its own, not the whole map at once, and the
            // function runs inside computeIfPresent, so it must not update other mappings of this
            // map.
            V newValue = function.apply(key, entry.getValue());
            if (newValue == null) {
                entry.cancel();
                return null;
            }

            entry.cancel();
            // The new entry inherits this entry's timeout, not defaultTimeout.
            return new TimeoutEntry<>(map, key, newValue, entry.getTimeOut());
        }));
    }


    /**
     * Public and does not call checkNotClosed.
     */
    public void cleanupExpired() {
        TimeoutConcurrentHashMap.cleanup(map);
    }

    @Override
    public void clear() {
        checkNotClosed();

        // Tasks are cancelled before the entries are dropped, so none stay scheduled for the
        // emptied map.
        map.values().forEach(TimeoutEntry::cancel);
        map.clear();
    }


    @Override
    public Set<K> keySet() {
        checkNotClosed();

        cleanupExpired();
        // Returns the backing map's own key view after a sweep, so changes made through it go
        // straight to the backing map.
        return map.keySet();
    }

    @Override
    public Collection<V> values() {
        checkNotClosed();

        cleanupExpired();
        // A new view object on each call; its iterator skips expired entries.
        return new Values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        checkNotClosed();

        cleanupExpired();
        // A new view object on each call; its iterator yields detached copies of live entries.
        return new EntrySet();
    }
    

    public void close() {
		// Delegates to the releaser, whose released state checkNotClosed reads.
		this.releaser.close();	// will cancel all cleanupTask entries
	}

    /*
     * If we don't do this, then once close() has been called -
     * some entrySet.remove and other operations may be allowed to proceed
     */
    private void checkNotClosed() {
        if (this.releaser.isReleased()) {
            throw new IllegalStateException("TimeoutConcurrentHashMap has been closed");
        }
    }

    /**
     * size, contains and clear go through the outer map, so each sweeps expired entries; add is
     * left to AbstractCollection, which throws UnsupportedOperationException.
     */
    private final class Values extends AbstractCollection<V> {
        @Override
        public Iterator<V> iterator() {
            return new ValueIterator();
        }

        @Override
        public int size() {
            return TimeoutConcurrentHashMap.this.size();
        }

        @Override
        public boolean contains(Object o) {
            return TimeoutConcurrentHashMap.this.containsValue(o);
        }

        @Override
        public void clear() {
            TimeoutConcurrentHashMap.this.clear();
        }
    }

    /**
     * contains and remove work by key lookup on the outer map; add is left to AbstractSet's
     * default, which throws UnsupportedOperationException.
     */
    private final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return TimeoutConcurrentHashMap.this.size();
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry<?, ?>)) {
                return false;
            }

            Map.Entry<K, V> e = (Map.Entry<K, V>) o;
            V value = TimeoutConcurrentHashMap.this.get(e.getKey());
            // value.equals rather than Objects.equals, so an entry whose value is null never
            // matches.
            if (value != null && value.equals(e.getValue())) {
                return true;
            }
            return false;
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean remove(Object o) {
            if (!(o instanceof Map.Entry<?, ?>)) {
                return false;
            }

            Map.Entry<K, V> e = (Map.Entry<K, V>) o;
            // Conditional remove: it succeeds only if the stored value equals the entry's value.
            return TimeoutConcurrentHashMap.this.remove(e.getKey(), e.getValue());
        }

        @Override
        public void clear() {
            TimeoutConcurrentHashMap.this.clear();
        }
    }

    /**
     * Same look-ahead as EntryIterator, but keeps the TimeoutEntry itself so remove can target
     * exactly that entry.
     */
    private class ValueIterator implements Iterator<V> {
        private final Iterator<TimeoutEntry<K, V>> iterator;
        private TimeoutEntry<K, V> nextValue, lastValue;

        private ValueIterator() {
            this.iterator = map.values().iterator();
        }

        @Override
        public boolean hasNext() {
            if (nextValue != null) {
                return true;
            }
            while (iterator.hasNext()) {
                TimeoutEntry<K, V> entry = iterator.next();
                if (!entry.isExpired()) {
                    nextValue = entry;
                    return true;
                }
            }
            return false;
        }

        @Override
        public V next() {
            if (nextValue == null && !hasNext()) {
                throw new NoSuchElementException();
            }
            lastValue = nextValue;
            nextValue = null;
            return lastValue.getValue();
        }

        @Override
        public void remove() {
            if (lastValue == null) {
                throw new IllegalStateException();
            }
            // Removes by key and entry identity, so a newer entry stored under the key since next
            // is left alone; the task is cancelled only when the remove succeeds.
            if (map.remove(lastValue.key, lastValue)) {
                lastValue.cancel();
            }
            lastValue = null;
        }
    }
}
