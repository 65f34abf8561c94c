/*
 * Keeps the shopping cart as a lazily created singleton map from item id to quantity, stores it as
 * one JSON object under the key "carts" in a "config" table, and reports the total quantity to
 * registered listeners. The constructor loads stored contents, but only when a context is already
 * set, so setContext has to run before the first getInstance for saved items to appear. Each
 * change edits the map under its own lock, updates cartCount, writes the whole map back with
 * saveToDb and then notifies listeners. Listeners live in a static list with a separate lock.
 */
package com.talrivel.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartUtil {
	/**
	 * Created on the first getInstance call, which is also when the stored cart is read.
	 */
	private static CartUtil instance = null;
	/**
	 * Shared by all callers and locked on itself for every add, remove and notification pass.
	 */
	private static List<OnCartCountListener> countListenerList = new ArrayList<OnCartCountListener>();
	
	/**
	 * Sum of all quantities in cart, for example {a:2, b:3} gives 5. updateCartCount recomputes it
	 * fully, while add only adjusts it by the added amount.
	 */
	private int cartCount = 0;
	
	/**
	 * Also serves as the lock object for every read and write of the cart, including the static
	 * saveToDb.
	 */
	protected HashMap<String, Integer> cart = new HashMap<String, Integer>();
	
	protected CartUtil() {
		restoreFromDb();
	}
	
	public static CartUtil getInstance () {
		if (null == instance) {
			instance = new CartUtil();
		}
		
		return instance;
	}
	
	
	private static Context context = null;
	/**
	 * Keeps the application context rather than the one passed in, so the static field holds the
	 * app-wide context; a null argument throws here.
	 */
	public static void setContext (Context context) {
		CartUtil.context = context.getApplicationContext();
	}
	
	/**
	 * The copy is taken under the lock, so callers can iterate it freely and changes to it do not
	 * reach the cart.
	 */
	public Map<String, Integer> getCartData () {
		synchronized( cart ) {
			return new HashMap<String, Integer>(this.cart);
		}
	}
	
	public void put (String id) {
		put (id, 1);
	}
	
	/**
	 * Overwrites rather than adds. A num of 0 leaves an entry that updateCartCount then removes,
	 * before it recounts, saves and notifies.
	 */
	public void put (String id, int num) {
		synchronized( cart ) {
			cart.put(id, num);
		}
		
		updateCartCount();
	}
	
	public void add (String id) {
		add (id, 1);
	}
	
	/**
	 * Inserts num for a new id or adds it to the existing quantity, for example a=2 plus add(a, 3)
	 * gives a=5 and raises cartCount by 3, without a full recount.
	 */
	public void add (String id, int num) {
		synchronized( cart ) {
			Integer i = cart.get(id);
			if (i == null) {
				i = num;
			} else {
				i += num;
			}
			
			cart.put(id, i);
			cartCount += num;
		}
		
		saveToDb();
		callCartCountListener();
	}
	
	/**
	 * Removing an id that is absent still saves and notifies.
	 */
	public void remove (String id) {
		synchronized( cart ) {
			cart.remove(id);
		}
		
		updateCartCount();
	}
	
	private void updateCartCount () {
		updateCartCount (true);
	}
	
	/**
	 * Zero entries are collected first and removed after the loop, because removing during
	 * entrySet iteration would throw ConcurrentModificationException; {a:0, b:2} ends as {b:2}
	 * with count 2. Passing false recounts only, without saving or notifying.
	 */
	private void updateCartCount (boolean furtherOpr) {
		int count = 0;
		
		List<String> removeList = new ArrayList<String>();
		synchronized( cart ) {
			for (Map.Entry<String, Integer> e : cart.entrySet()) {
				if (e.getValue() == 0) {
					removeList.add(e.getKey());
				} else {
					count += e.getValue();
				}
			}
			
			for (String id : removeList) {
				cart.remove(id);
			}
		}
		
		cartCount = count;
		
		if (furtherOpr) {
			saveToDb();
			callCartCountListener();
		}
	}
	
	public interface OnCartCountListener {
		public void onCartCountChanged (int count);
	}
	
	/**
	 * The new listener gets the current count at once; this calls getInstance, so it may create
	 * the singleton and load from the database.
	 */
	public static void registerCartCountListener (OnCartCountListener listener) {
		if (null != listener) {
			synchronized( countListenerList ) {
				countListenerList.add( listener );
				listener.onCartCountChanged( getInstance().cartCount );
			}
		}
	}
	
	public static void unregisterCartCountListener (OnCartCountListener listener) {
		synchronized( countListenerList ) {
			countListenerList.remove( listener );
		}
	}
	
	/**
	 * The count is read once before the loop, so every listener in this pass gets the same value,
	 * and callbacks run on the caller's thread while the list lock is held.
	 */
	protected static void callCartCountListener() {
		int count = getInstance().cartCount;
		
		synchronized( countListenerList ) {
			for ( OnCartCountListener listener : countListenerList ) {
				if ( null != listener ) {
					listener.onCartCountChanged( count );
				}
			}
		}
	}
	
	/**
	 * State is cleared first, so a missing row or a JSON parse failure leaves an empty cart; the
	 * cursor and database are closed in finally on both paths.
	 */
	private void restoreFromDb () {
		synchronized( cart ) {
			cart.clear();
			cartCount = 0;
		}
		
		if (null != context) {
			JSONObject json = null;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				DuzheCloudSQLiteOpenHelper dbHelper = new DuzheCloudSQLiteOpenHelper(context);
				db = dbHelper.getReadableDatabase();
			    
			    cursor = db.query ("config", new String[] { "value", "key" }, "key=?", new String[] { "carts" }, null, null, null);
			
			    if (cursor.moveToNext()) {
			    	json = new JSONObject( cursor.getString(0) );
			    }
			} catch (JSONException e) {
				// Do nothing!
				return;
			} finally {
				if (cursor != null) cursor.close();
				if (db != null) db.close();
			}
			
			
			if (null != json) {
				synchronized( cart ) {
					// Entries whose value is not an int are logged and skipped, and the rest still
					// load.
					Iterator<String> k = json.keys();
					while (k.hasNext()) {
						String key = k.next();
						try {
							cart.put(key, json.getInt( key ));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Recount drops zero quantities and sets cartCount without writing back or
				// notifying.
				updateCartCount (false);
			}
		}
	}
	
	/**
	 * Serialises the singleton's map under its lock, e.g. {a:2} becomes {"a":2}, then "insert or
	 * replace" keyed by "carts" overwrites the single stored row.
	 */
	public static void saveToDb () {
		Map<String, Integer> cart = getInstance().cart;
		JSONObject json = new JSONObject();
		
		synchronized( cart ) {
			for (Map.Entry<String, Integer> e : cart.entrySet()) {
				try {
					json.put(e.getKey(), e.getValue().intValue() );
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		
		String jsonString = json.toString();
		
		DuzheCloudSQLiteOpenHelper dbHelper = new DuzheCloudSQLiteOpenHelper(context);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    
	    db.execSQL("insert or replace into config ( key, value ) values ( ?, ? )", new String[] { "carts", jsonString });
	    
	    db.close();
	}
}
