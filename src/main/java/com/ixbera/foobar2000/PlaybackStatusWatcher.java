/*
 * Java side of a native playback watcher whose handle lives in mNative from construction until
 * cleanup. Playback state, position and cover images are queried through native methods. The
 * private on methods forward events to the Notify given at construction. For info and track
 * changes they refresh the cached NowPlayingInfo first, so info() returns fresh data inside those
 * callbacks.
 */
package com.ixbera.foobar2000;

public final class PlaybackStatusWatcher {
    public interface Notify {
        void onInfoChange();
        void onTrack(long id);
        void onPause(boolean status);
        void onSeek();
    }
    /**
     * Square size, so 256 registers 256 by 256.
     */
    public void addImageSize(int s) {addImageSize(s, s);}    
    public void cleanup() {
        // Zeroing the handle makes a second cleanup call do nothing.
        if (mNative != 0) {
            cleanupN(mNative);
            mNative = 0;
        }
    }
    private long mNative = 0;
    private Notify mNotify;
    private long getNativeObj() {return mNative;}
    public PlaybackStatusWatcher(Notify notify) {
        // the application instance must exist before the native watcher is created
        foobar2000instance.instance.getClass();
        mNotify = notify;
        mNative = initN();
        if (mInfoCache == null) mInfoCache = NowPlayingInfo.get();
    }
    public native long currentImage( int cx, int cy );
    public native void startWatchingNoStatus();
    public native void addImageSize(int cx, int cy);
    public native void forgetImageSizes();
    public native boolean isPlaying();
    public native boolean isPaused();
    public native boolean isStopped();
    public native long positionMS();
    public native long currentTrack();
    public native void toggleWatching(boolean status);
    public native void setTimeOut(double seconds);
    private native void cleanupN(long status);
    private native long initN();
    public native String getImageType();
    public native void setImageType(String type);
    
    public NowPlayingInfo info() {return mInfoCache;}
    
    private NowPlayingInfo mInfoCache = null;
    private void onInfoChange() {
        // Refreshed before notifying, so a listener that calls info() sees the new data.
        mInfoCache = NowPlayingInfo.get();
        mNotify.onInfoChange();
    }
    private void onTrack(long id) {
        mInfoCache = NowPlayingInfo.get();
        mNotify.onTrack(id);
    }
    private void onPause(boolean changing) {
        mNotify.onPause(changing);
    }
    private void onSeek() {
        mNotify.onSeek();
    }
    /**
     * Square variant of currentImage, so 300 asks for 300 by 300.
     */
    public long currentImage(int s) {return currentImage(s,s);}
}
