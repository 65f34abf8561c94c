/*
 * A process-wide singleton that maps a string id to a value with an absolute expiry Date. Entries
 * expire lazily when get finds them out of date, or in bulk through reduce. Every change to the
 * map holds the map's own monitor and then calls the onDataChanged hook, which subclasses can
 * override.
 */
package com.talrivel.android.util;

import android.util.Pair;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataCache {
	public static final long DEFAULT_TIMEOUT = 300000; //5 minutes 
	public static final long PERSIST_TIMEOUT = Long.MAX_VALUE; //never timeout 
	
	private static DataCache instance;
	
	volatile Map<String, Pair<Object, Date>> cache = new HashMap<String, Pair<Object,Date>>();
	
	protected DataCache() {}
	
	public static synchronized DataCache getInstance() {
		if (instance == null) {
			instance = new DataCache();
		}
		return instance;
	}

	public void put(String id, Object data) {
		put(id, data, DEFAULT_TIMEOUT);
	}
	
	public void putPersist(String id, Object data) {
		put(id, data, PERSIST_TIMEOUT);
	}
	
	public void put(String id, Object data, long timeoutIntervalMS) {
		Date d;
		// The persistent timeout is used as the date itself, because adding Long.MAX_VALUE to the
		// current time would overflow to a negative date that is already past.
		if (timeoutIntervalMS == PERSIST_TIMEOUT) {
			d = new Date(PERSIST_TIMEOUT);
		} else {
			d = new Date(new Date().getTime() + timeoutIntervalMS);
		}
	    synchronized (cache) {
	    	cache.put(id, new Pair<Object, Date>(data, d));
    	}
	    onDataChanged();
	}
	
	public Object get(String id) {
		synchronized (cache) {
			Pair<Object,Date> ret = cache.get(id);
			if (ret == null) {
				return null;
			} else if (ret.second.before(new Date())) {
				cache.remove(id);
				onDataChanged();
				return null;
			} else {
				return ret.first;
			}
		}
	}
	
	public Object remove(String id) {
		try {
			synchronized (cache) {
				// A missing id makes remove return null, so the NullPointerException is caught and
				// null is returned. onDataChanged still runs in the finally block even when
				// nothing was removed.
				return cache.remove(id).first;
			}
		} catch (NullPointerException e) {
			return null;
		} finally {
		    onDataChanged();
		}
	}
	
	public void reduce() {
		Date now = new Date();
		boolean changed = false;
		synchronized (cache) {
			Iterator<Map.Entry<String, Pair<Object, Date>>> it = cache.entrySet().iterator();
			while (it.hasNext()) {
				Pair<Object,Date> p = it.next().getValue();
				if (p.second.before(now)) {
					changed = true;
					it.remove();
				}
			}
		}
		// Notifies only if at least one expired entry was removed.
		if (changed) {
			onDataChanged();
		}
	}
	
	protected void onDataChanged() { }
}
