/*
 * Keeps playback running as an Android service: it owns the media session, audio focus, a partial
 * wake lock and the foreground notification, and republishes player state to the system. A static
 * PlaybackStatusWatcher, created once in staticInit, reports track, pause, info and seek events;
 * each callback starts the service if none is running and then routes to notifyPlayStateChanged or
 * notifyPlayMetaChanged on the live instance. Those send a sticky broadcast and update the
 * MediaSessionCompat, and through updatePlaying and toggleForeground they adjust focus, wake lock
 * and foreground status. The static instance field links static entry points such as start, stop
 * and autoStart to the running service, and onStartCommand forwards transport actions from intents
 * to foobar2000instance.
 */
package com.ixbera.foobar2000;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.session.MediaButtonReceiver;

//! Main component of the foobar2000 service, handling most global events outside the main User Interface.
//! Extends android.app.Service, OnAudioFocusChangeListener.
public final class MainService extends Service implements AudioManager.OnAudioFocusChangeListener {
	/**
	 * Set in onCreate and cleared in stop and onDestroy; the watcher callbacks are static and
	 * outlive any one service, so they check this for null before use.
	 */
	public static MainService instance = null;
	/**
	 * Records the last foreground state that was applied successfully; toggleForegroundInternal
	 * calls the platform only when the wanted state differs from this.
	 */
	private boolean isForeground = false;
	private AudioManager mAudioManager = null;
	private MediaSessionCompat mMediaSession = null;
	private boolean mHaveAudioFocus = false;
	private boolean mServiceWorking = false;
	/**
	 * Last playing state seen by updatePlaying, so the refresh timer, audio focus and wake lock
	 * are toggled only when playback actually changes.
	 */
	private boolean mServicePlaying = false;
	private PowerManager.WakeLock mWakeLock = null;
	private boolean m_initialized = false;

	/**
	 * True only while releaseAudioFocus abandons focus, so a loss event arriving during that call
	 * does not pause playback.
	 */
	boolean mOwnFocusRelease = false;
	/**
	 * Set when a focus loss paused playback; a later focus gain resumes it, and while set the
	 * service stays in the foreground.
	 */
	boolean mPausedFromFocusLoss = false;

	/**
	 * Returns null when no service is running or when creating the session failed.
	 */
	static MediaSessionCompat.Token mediaSessionToken() {
		final MainService inst = instance;
		return inst != null && inst.mMediaSession != null ? inst.mMediaSession.getSessionToken() : null;
	}

	private static final String ACTION_START = "com.ixbera.service.start";
	private static MainBroadcastReceiver m_mainBroadcastReceiver = null;
	private static PlaybackStatusWatcher InfoWatcher = null;

	private void initMediaSession() {
		try {
			mMediaSession = new MediaSessionCompat(this, "foobar2000");
			mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			// Callbacks run on the handler of foobar2000instance; any failure here leaves
			// mMediaSession null, and every later use of the session checks for that.
			mMediaSession.setCallback(new MediaSessionCallback(), foobar2000instance.instance.mMTHandler);
		} catch (Throwable e) {
			mMediaSession = null;
		}
	}

	/**
	 * Can be called repeatedly: the global player and the watcher are each created only when still
	 * null, from onCreate and from start.
	 */
	private static void staticInit(Context ctx) {
		if (foobar2000instance.instance == null) {
			foobar2000instance.globalInit(ctx);
			// With no activity open, the freshly created player is marked as not active.
			if (MainActivity.instance == null) {
				foobar2000instance.instance.toggleAppActive(false);
			}
		}
		if (InfoWatcher == null) {
			InfoWatcher = new PlaybackStatusWatcher(new PlaybackStatusWatcher.Notify() {
				@Override
				public void onTrack(long PlayingMills) {
					// Only a nonzero value starts the service; a zero value also sends a
					// play-state update, and every track event sends a metadata update.
					if (PlayingMills != 0) autoStart();
					if (instance != null) {
						if (PlayingMills == 0)
							instance.notifyPlayStateChanged();
						instance.notifyPlayMetaChanged();
					}
				}

				@Override
				public void onPause(boolean paused) {
					autoStart();
					if (instance != null) instance.notifyPlayStateChanged();
				}

				@Override
				public void onInfoChange() {
					autoStart();
					if (instance != null) instance.notifyPlayMetaChanged();
				}

				@Override
				public void onSeek() {
					autoStart();
					if (instance != null) instance.notifyPlayStateChanged();
				}
			});
			// Registers the same size that updateMediaSession later passes to currentImage.
			InfoWatcher.addImageSize(imageXY);
			InfoWatcher.startWatchingNoStatus();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before staticInit, so an autoStart reached from there finds a running service and
		// starts no second one.
		instance = this;
		Utility.fillGlobalContext(this);
		staticInit(this);
	}

	/**
	 * Runs on the first command other than close; the flag turns later calls into no-ops, and the
	 * receiver is static so it is registered once across service instances.
	 */
	private void initialize() {
		if (m_initialized) return;
		MainNotification.setup(this);
		if (m_mainBroadcastReceiver == null) {
			m_mainBroadcastReceiver = new MainBroadcastReceiver();
			registerReceiver(m_mainBroadcastReceiver, MainBroadcastReceiver.makeIntentFilter());
		}
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		initMediaSession();
		// Enters the foreground unconditionally first, as a service started with
		// startForegroundService on API 26+ must call startForeground soon, then queues a re-check
		// that may leave it.
		toggleForegroundFix();
		notifyPlayStateChanged();
		notifyPlayMetaChanged();
		m_initialized = true;
	}

	void requestAudioFocus() {
		if (mAudioManager != null && !mHaveAudioFocus) {
			// The flag is set only when focus is granted, so a refused request is retried on the
			// next playback start.
			if (mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mHaveAudioFocus = true;
			}
		}
	}

	void releaseAudioFocus() {
		if (mAudioManager != null && mHaveAudioFocus) {
			mOwnFocusRelease = true;
			mAudioManager.abandonAudioFocus(this);
			mOwnFocusRelease = false;
			mHaveAudioFocus = false;
			// Cleared so that a later focus gain does not resume playback the user let go.
			mPausedFromFocusLoss = false;
		}
	}

	/**
	 * Static, so it survives service instances; remembers that volume was lowered for a duckable
	 * loss so that the next gain restores it.
	 */
	private static boolean ducking = false;

	@Override
	public void onAudioFocusChange(int focusChange) {
		Utility.consoleOutput("audio focus event: " + focusChange);
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (ducking) {
				ducking = false;
				if (foobar2000instance.instance != null)
					foobar2000instance.instance.volumeToggleQuieten(false);
			}
			mHaveAudioFocus = true;
			// Resumes only a pause caused by focus loss, and only if there is a service that could
			// enter the foreground.
			if (mPausedFromFocusLoss && tryEnteringForeground())
				foobar2000instance.instance.nonUserResume();
			mPausedFromFocusLoss = false;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			if (foobar2000instance.instance != null) {
				ducking = true;
				foobar2000instance.instance.volumeToggleQuieten(true);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			mHaveAudioFocus = false;
			mPausedFromFocusLoss = false;
			// A loss raised by our own abandon call is ignored; otherwise a playing player is
			// paused and marked so a gain can resume it.
			if (!mOwnFocusRelease) {
				if (foobar2000instance.instance != null && foobar2000instance.instance.isPlaying()) {
					Utility.consoleOutput("audio focus lost, pausing");
					mPausedFromFocusLoss = true;
					foobar2000instance.instance.nonUserPause();
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, a missing player or an unknown action falls through to the default
		// result.
		if (intent != null && foobar2000instance.instance != null) {
			final String action = intent.getAction();
			if (action != null) {
				// Close skips initialize so that shutting down does not first bring up the
				// notification and foreground state.
				if (!action.equals("com.ixbera.close")) initialize();
				if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
					// Media buttons are handed to the session, whose callback applies the lock in
					// MediaSessionCallback.
					if (mMediaSession != null) MediaButtonReceiver.handleIntent(mMediaSession, intent);
					return START_NOT_STICKY;
				}
				if (action.equals(ACTION_START)) {
					toggleForegroundFix();
					return START_STICKY;
				} else if (action.equals("com.ixbera.pause")) {
					foobar2000instance.instance.userPause();
					return START_STICKY;
				} else if (action.equals("com.ixbera.play")) {
					foobar2000instance.instance.userPlay();
					return START_STICKY;
				} else if (action.equals("com.ixbera.playpause")) {
					foobar2000instance.instance.userPlay();
					return START_STICKY;
				} else if (action.equals("com.ixbera.stop")) {
					foobar2000instance.instance.userStop();
					return START_STICKY;
				} else if (action.equals("com.ixbera.prev")) {
					foobar2000instance.instance.userPrev();
					return START_STICKY;
				} else if (action.equals("com.ixbera.next")) {
					foobar2000instance.instance.userNext();
					return START_STICKY;
				} else if (action.equals("com.ixbera.rewind")) {
					foobar2000instance.instance.userRewind();
					return START_STICKY;
				} else if (action.equals("com.ixbera.fastforward")) {
					foobar2000instance.instance.userFastForward();
					return START_STICKY;
				} else if (action.equals("com.ixbera.close")) {
					handleStop();
					return START_NOT_STICKY;
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void handleStop() {
		MainNotification.shutdown();
		stop();
		// Closing from the notification also ends an open activity.
		if (MainActivity.instance != null) { // kill the activity too
			MainActivity.instance.finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		foobar2000instance.instance.nonUserPause();
		// Cleared only if still this service, so a newer instance that already took the field
		// keeps it.
		if (instance == this) instance = null;
		releaseAudioFocus();
		if (m_mainBroadcastReceiver != null) {
			unregisterReceiver(m_mainBroadcastReceiver);
			m_mainBroadcastReceiver = null;
		}
		MainNotification.shutdownCheck();
		// Watcher events no longer reach this instance, so what playing holds is let go here.
		m_playRefreshFix.clear();
		// Released only when held, as releasing an unheld wake lock throws.
		if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
		if (mMediaSession != null) {
			mMediaSession.release();
			mMediaSession = null;
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Removing the app's task suspends the player and stops the service.
		stop();
	}

	/**
	 * Used as broadcast actions and as the event kinds that updateMediaSession switches on.
	 */
	public final static String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
	public final static String META_CHANGED = "com.android.music.metachanged";

	public static void stop() {
		if (foobar2000instance.instance != null) foobar2000instance.instance.suspend();
		if (instance != null) {
			instance.stopSelf();
			// Cleared at once rather than in onDestroy, so an autoStart right after stop starts a
			// fresh service.
			instance = null;
		}
	}

	public static void autoStart() {
		// Starts a service only when none is running, using whatever context Utility can supply.
		if (instance == null) start(Utility.anyContext());
	}

	public static void autoStart(Context ctx) {
		if (instance == null) start(ctx);
	}

	public static void start(Context ctx) {
		// Makes sure the watcher exists before the service is asked to start; start failures are
		// logged, not thrown.
		staticInit(ctx);
		try {
			Intent service = new Intent(ctx, MainService.class);
			service.setAction(ACTION_START);
			if (Build.VERSION.SDK_INT >= 26) {
				ctx.startForegroundService(service);
			} else {
				ctx.startService(service);
			}
		} catch (Exception e) {
			Utility.consoleOutput("MainService start failure");
			Utility.printException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void toggleForegroundFix() {
		toggleForegroundInternal(true);
		toggleForeground();
	}

	void toggleForeground() {
		// Posted to the main thread, so callers on other threads can request a foreground
		// re-check.
		Utility.inMainThread(() -> toggleForegroundInternal(false));
	}

	/**
	 * Forces the foreground and reports whether it is actually held; false when no service exists
	 * or startForeground threw.
	 */
	static boolean tryEnteringForeground() {
		if (instance == null) return false;
		instance.toggleForegroundInternal(true);
		return instance.isForeground;
	}

	private void toggleForegroundInternal(boolean initial /* forces foreground regardless of playback state */) {
		if (instance != this) return; // only the current service instance toggles foreground state
		// For example, a user pause with no work running and no focus-loss pause gives false, and
		// stopForeground(false) leaves the notification in place.
		boolean shouldBeForeground = initial || mServicePlaying || mPausedFromFocusLoss || mServiceWorking;
		if (shouldBeForeground != isForeground) {
			try {
				if (shouldBeForeground) {
					startForeground(MainNotification.NOTIFY_ID, MainNotification.makeNotification(this));
				} else {
					stopForeground(false);
				}
				// Updated only after the platform call succeeds, so a failed toggle is tried again
				// on the next call.
				isForeground = shouldBeForeground;
			} catch (Exception e) {
				Utility.consoleOutput("Could not toggle foreground status");
				Utility.printException(e);
			}
		}
	}

	static final int imageXY = 300;

	private static void forwardIntentStr(String value, Intent intent, String key) {
		// Null or empty strings are left out instead of sent as blank extras.
		if (value != null && value.length() > 0) {
			intent.putExtra(key, value);
		}
	}

	private void notifyChange(String what) {
		// A no-op until both the player and the watcher exist; broadcast failures are ignored and
		// the session is still updated.
		if (foobar2000instance.instance == null || InfoWatcher == null)
			return;

		Intent intent = new Intent(what);

		final NowPlayingInfo info = InfoWatcher.info();

		forwardIntentStr(info.Artist, intent, "artist");
		forwardIntentStr(info.Album, intent, "album");
		forwardIntentStr(info.Title, intent, "track");
		intent.putExtra("player", "foobar2000");
		boolean playing = InfoWatcher.isPlaying();
		intent.putExtra("playing", playing);
		try {
			sendStickyBroadcast(intent);
		} catch (Throwable e) {
		}

		if (mMediaSession != null) {
			updateMediaSession(what, playing, info);
		}
	}

	void updateMediaSession(String what, boolean playing, final NowPlayingInfo info) {
		// Both event kinds refresh the playback state: speed 1 while playing, else 0 with paused
		// or stopped, and the session is inactive only when stopped.
		if (what.equals(PLAYSTATE_CHANGED) || what.equals(META_CHANGED)) {
			PlaybackStateCompat.Builder pbState = new PlaybackStateCompat.Builder();
			int state;
			float speed;
			if (playing) {
				speed = 1;
				state = PlaybackStateCompat.STATE_PLAYING;
			} else {
				speed = 0;
				boolean paused = InfoWatcher.isPaused();
				state = paused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED;
			}
			pbState.setState(state, InfoWatcher.positionMS(), speed);

			pbState.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
				PlaybackStateCompat.ACTION_PLAY |
				PlaybackStateCompat.ACTION_PAUSE |
				PlaybackStateCompat.ACTION_STOP |
				PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
				PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
				PlaybackStateCompat.ACTION_FAST_FORWARD |
				PlaybackStateCompat.ACTION_REWIND |
				PlaybackStateCompat.ACTION_SEEK_TO
			);
			mMediaSession.setPlaybackState(pbState.build());
			mMediaSession.setActive(state != PlaybackStateCompat.STATE_STOPPED);
		}
		if (what.equals(META_CHANGED)) {
			MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder();
			meta.putString(MediaMetadataCompat.METADATA_KEY_TITLE, info.Title);
			meta.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, info.Album);
			meta.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, info.Artist);
			try {
				// A value that fails to parse leaves the track number out of the metadata.
				if (!info.IndexInAlbum.isEmpty())
					meta.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, Integer.parseInt(info.IndexInAlbum)); //cant handle "1/10"
			} catch (Exception e) {
			}
			meta.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, info.DurationMS);
			if (!info.AlbumArtist.isEmpty())
				meta.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, info.AlbumArtist);

			if (MainNotification.optionShowAlbumArt()) {
				try {
					long img = InfoWatcher.currentImage(imageXY);
					Bitmap bmp = null;
					// A nonzero image handle is copied into a Bitmap and then handed to
					// Utility.release; zero means no art.
					if (img != 0) {
						bmp = Utility.cloneBitmap(img);
						Utility.release(img);
					}
					if (bmp != null) {
						meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bmp);
					}

				} catch (Exception e) {
					Utility.consoleOutput("Sending album art to MediaSession failed");
					Utility.printException(e);
				}
			}
			try {
				mMediaSession.setMetadata(meta.build());
			} catch (Exception e) {
				Utility.consoleOutput("Setting MediaSession metadata failed");
				Utility.printException(e);
			}
		}
	}

	/**
	 * While playing, this cyclic timer keeps re-sending the play state so the reported position
	 * keeps updating.
	 */
	private final Utility.Timer m_playRefreshFix = new Utility.Timer();

	/**
	 * updatePlaying must run before toggleForeground, which reads the mServicePlaying it sets.
	 */
	private void notifyPlayStateChanged() {
		notifyChange(PLAYSTATE_CHANGED);
		updatePlaying();
		toggleForeground();
	}

	void updatePlaying() {
		boolean playing = InfoWatcher.isPlaying();
		if (playing != mServicePlaying) {
			mServicePlaying = playing;

			if (mServicePlaying) {
				m_playRefreshFix.setCyclic(5, new Runnable() {
					@Override
					public void run() {
						notifyChange(PLAYSTATE_CHANGED);
					}
				});
			} else {
				m_playRefreshFix.clear();
			}

			if (mServicePlaying) {
				requestAudioFocus();
				// The wake lock is created once and reused; a creation failure leaves it null and
				// playback continues without it.
				if (mWakeLock == null) {
					try {
						mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "foobar2000:playback");
					} catch (Exception e) {
						Utility.consoleOutput("Could not acquire wake lock");
						Utility.printException(e);
					}
				}
				if (mWakeLock != null) mWakeLock.acquire();
			} else {
				if (mWakeLock != null) mWakeLock.release();
			}
		}
	}

	public void toggleWorking(boolean state) {
		// While working, the service stays in the foreground even with playback stopped.
		mServiceWorking = state;
		toggleForeground();
	}

	public boolean isWorking() {
		return mServiceWorking;
	}

	public static boolean isWorkingStatic() {
		// False when no service is running.
		if (instance == null) return false;
		return instance.isWorking();
	}

	private void notifyPlayMetaChanged() {
		notifyChange(META_CHANGED);
	}
}
