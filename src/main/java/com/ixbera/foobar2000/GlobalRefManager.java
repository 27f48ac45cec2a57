/*
 * Maps increasing long ids to objects so callers can refer to objects by number. add, resolve and
 * release share one class-wide lock. Ids start at 1 and are never reused, and an entry stays
 * reachable until it is released.
 */
package com.ixbera.foobar2000;

import java.util.Map;
import java.util.TreeMap;

public class GlobalRefManager {
	private static Map<Long,Object> mContent = new TreeMap<Long, Object>();
	private static long mIncrement = 0;
	
	public static long add(Object in) {
		synchronized (GlobalRefManager.class) {
			long id = ++mIncrement;
			mContent.put(id, in);
			return id;
		}
	}
	
	public static Object resolve(long id) {
		synchronized (GlobalRefManager.class) {
			return mContent.get(id);
		}
	}
	
	public static void release(long id) {
		synchronized (GlobalRefManager.class) {
			mContent.remove(id);
		}
	}
}
