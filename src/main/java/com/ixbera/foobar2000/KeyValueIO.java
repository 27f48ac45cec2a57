/*
 * Wraps a native handle for reading and writing named string settings, with int helpers built on
 * get and put. The handle is referenced on construction and released by dismiss, which leaves it
 * zero.
 */
package com.ixbera.foobar2000;

public class KeyValueIO {
	
    private long mNativeObj;
    
    KeyValueIO(long nativeObj) {
    	Utility.addRef(nativeObj);
    	mNativeObj = nativeObj;
    }
    native String get(String name);
    native void put(String name, String val);
    
	int getInt(String name) {
		try {
			// A null or non-numeric value such as "abc" makes parseInt throw, and this returns 0.
			return Integer.parseInt(get(name));
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	void putInt(String name, int val) {
		put(name,Integer.toString(val));
	}

	native void reset();
	native void commit();
	native String eqGetPreset();
	native boolean eqSetPreset(String preset);
	
	private native void dismissNative(boolean committed);
	void dismiss(boolean committed) {
		dismissNative(committed);
		Utility.release(mNativeObj);
		mNativeObj = 0;
	}
	
    private long getNativeObj() {return mNativeObj;} // for JNI
}
