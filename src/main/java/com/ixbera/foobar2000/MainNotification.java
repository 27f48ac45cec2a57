/*
 * Keeps one playback-status notification and the home-screen widget views in step with the player.
 * Static fields hold the context, the built notification, a user-shutdown flag and a lazily made
 * PlaybackStatusWatcher. The watcher's track, pause and info callbacks call refresh, which
 * rebuilds the notification, posts it under NOTIFY_ID and asks widgets to update. setup must run
 * first: it stores the context, creates the channel on Android O and later, and loads stub
 * album-art images. shutdown cancels the notification and blocks refresh until startup or setup
 * clears the flag, or until shutdownCheck clears it once neither activity nor service is alive.
 */
package com.ixbera.foobar2000;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class MainNotification {
	private static NotificationChannel mChannel;
	private static Notification mNotify;

	/**
	 * Set by shutdown; while true, refresh posts nothing. Cleared by setup, startup, or by
	 * shutdownCheck when no activity or service instance exists.
	 */
	private static boolean g_userShutdown;
	private static Context g_ctx;
	/**
	 * Zero means not yet read. The first getScreenDensity call fills it from the context it is
	 * given, and later calls reuse that value.
	 */
	private static float _densityCache;
	private static PlaybackStatusWatcher InfoWatcher_;

	private static Context ctx() {
		return g_ctx;
	}

	private static NotificationManager nm() {
		return (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Posting failures are logged instead of thrown, so a failed post does not abort refresh
	 * before the widget update.
	 */
	private static void sendNotify() {
		try {
			nm().notify(MainNotification.NOTIFY_ID, mNotify);
		} catch (Exception e) {
			Utility.consoleOutput("Error dispatching notification");
			Utility.printException(e);
		}
	}

	static void createChannel() {
		// The channel is created once per process; later calls return early. Low importance keeps
		// status updates silent.
		if (mChannel != null) return;
		NotificationManager mgr = nm();

		mChannel = new NotificationChannel("foobar2000", "foobar2000", NotificationManager.IMPORTANCE_LOW);
		mChannel.setDescription("foobar2000 playback status");
		mgr.createNotificationChannel(mChannel);
	}

	static void setup(Context ctx) {
		g_userShutdown = false;
		g_ctx = ctx;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			createChannel();
		}

		// Stub handles are keyed by size in dp but loaded at pixel size; for example, 200 dp at
		// density 2.5 loads a 500-pixel image.
		if (stubImages == null) {
			stubImages = new TreeMap<Integer, Long>();
			float density = getScreenDensity(ctx);

			for (int size : wantedImageSizes()) {
				// Both wanted sizes are 200, so the second pass hits containsKey and only one stub
				// is loaded.
				if (stubImages.containsKey(size)) continue;

				int internalSize = (int) (size * density);

				long img = ImageTools.loadImageNamed2("album-art-stub", internalSize, internalSize);
				stubImages.put(size, img);
			}
		}

		refresh();
	}
	private static int[] wantedImageSizes() {
		return new int[]{imgSizeNotificationBig, imgSizeWidget };
	}
	/**
	 * Builds the shared watcher on first call, initializing the player instance before it. Seeks
	 * are ignored; other changes go to refresh. Sizes are registered in pixels, the same units
	 * PrepImageV2 passes to currentImage.
	 */
	static PlaybackStatusWatcher InfoWatcher(Context ctx) {
		if (InfoWatcher_ == null) {
			foobar2000instance.globalInit(ctx);

			InfoWatcher_ = new PlaybackStatusWatcher(new PlaybackStatusWatcher.Notify() {
				@Override
				public void onTrack(long newIndex) {
					refresh();
				}

				@Override
				public void onPause(boolean pause) {
					refresh();
				}

				@Override
				public void onSeek() {}

				@Override
				public void onInfoChange() {
					refresh();
				}
			});

			float density = getScreenDensity(ctx);

			// register each distinct size only once
			Set<Integer> m = new TreeSet<>();
			for (int size : wantedImageSizes()) {
				if (m.add(size)) {
					InfoWatcher_.addImageSize((int) (size * density));
				}
			}

			// Watching starts only after every image size has been registered.
			InfoWatcher_.toggleWatching(true);
		}
		return InfoWatcher_;
	}

	static final String ACTION_SHOW = "com.ixbera.show";
	private static Map<Integer, Long> stubImages;

	final static int imgSizeNotificationBig = 200;
	final static int imgSizeWidget = 200;
	/**
	 * Art is off while no player instance exists; otherwise the config value is used, defaulting
	 * to true.
	 */
	static boolean optionShowAlbumArt() {
		if (foobar2000instance.instance == null) {
			return false;
		}

		return Utility.getConfigBool("Android.notification.showAlbumArt", true);
	}

	/**
	 * wantedSize must be a key loaded in setup. A zero handle means the stub failed to load, and
	 * null is returned so the view shows no image.
	 */
	private static Bitmap prepStubImage(Context ctx, int wantedSize) {
		if (stubImages == null) {
			return null;
		}
		long hImage = stubImages.get(wantedSize);

		if (hImage == 0) return null;

		// Stub handles are not released here, because they stay in stubImages for reuse.
		return Utility.cloneBitmap(hImage);
	}

	/**
	 * Scales dp to pixels, e.g. 200 dp at density 2 asks the watcher for 400. A zero handle means
	 * there is no current art, so the stub is used instead. Otherwise the Bitmap is made from the
	 * handle before the handle is released.
	 */
	private static Bitmap PrepImageV2(Context ctx, int wantedSize) {
		int internalSize = (int) (wantedSize * getScreenDensity(ctx));

		long hImageOrig = InfoWatcher(ctx).currentImage(internalSize);
		if (hImageOrig == 0) return prepStubImage(ctx, wantedSize);

		Bitmap bitmap = Utility.cloneBitmap(hImageOrig);
		Utility.release(hImageOrig);

		return bitmap;
	}

	/**
	 * A null view is ignored. A wantedImageSize of zero or less skips album art, leaving the image
	 * view as it was.
	 */
	private static void RefreshRemoteViewsInternal(Context ctx, RemoteViews rv, boolean isPlaying, int wantedImageSize) {
		if (rv == null) return;
		int layout = rv.getLayoutId();

		NowPlayingInfo info = InfoWatcher(ctx).info();

		rv.setTextViewText(R.id.text_artist, info.Artist);
		rv.setTextViewText(R.id.text_title, info.Title);
		rv.setTextViewText(R.id.text_album, info.Album);

		// The index view is set to GONE when the text is empty, so the layout closes the gap.
		if (info.IndexInAlbum.length() > 0) {
			rv.setTextViewText(R.id.text_index, info.IndexInAlbum);
			rv.setViewVisibility(R.id.text_index, View.VISIBLE);
		} else rv.setViewVisibility(R.id.text_index, View.GONE);

		if (wantedImageSize > 0 && optionShowAlbumArt()) {
			try {
				rv.setImageViewBitmap(R.id.image_album_art, PrepImageV2(ctx, wantedImageSize));
			} catch (Exception e) {
				Utility.consoleOutput("Error processing Notification image: " + e.getMessage());
			}
		}

		// Shows the pause icon while playing and the play icon otherwise.
		rv.setImageViewResource(R.id.button_playpause, isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private static float getScreenDensity(Context ctx) {
		if (_densityCache == 0) {
			_densityCache = ctx.getResources().getDisplayMetrics().density;
		}
		return _densityCache;
	}

	/**
	 * Shows the not-running placeholder when no player instance exists, or when it is not playing
	 * and neither activity nor service is alive. Playing with no live activity or service still
	 * shows track details.
	 */
	static void RefreshRemoteViews(Context ctx, RemoteViews rv, int wantedImageSize) {
		boolean isPlaying = foobar2000instance.instance != null && foobar2000instance.instance.isPlaying();
		if (foobar2000instance.instance == null || (!isPlaying && !isAppRunning())) {
			rv.setTextViewText(R.id.text_artist, "foobar2000");
			rv.setTextViewText(R.id.text_title, "is not running");
			rv.setTextViewText(R.id.text_album, "");
			rv.setTextViewText(R.id.text_index, "");
			rv.setViewVisibility(R.id.text_index, View.GONE);
			if (wantedImageSize > 0 && optionShowAlbumArt()) {
				try {
					rv.setImageViewBitmap(R.id.image_album_art, prepStubImage(ctx, wantedImageSize));
				} catch (Exception e) {
					Utility.consoleOutput("Error processing Notification image: " + e.getMessage());
				}
			}
		} else {
			RefreshRemoteViewsInternal(ctx, rv, isPlaying, wantedImageSize);
		}
	}

	/**
	 * Each button sends its own action to MainService. All use request code 0, but differing
	 * actions keep the PendingIntents distinct. Tapping the art opens MainActivity with
	 * ACTION_SHOW_PLAYING.
	 */
	static RemoteViews CreateRemoteViews(Context ctx, int id) {
		RemoteViews rv = new RemoteViews(ctx.getPackageName(), id);

		{
			Intent intent = new Intent(ctx, MainService.class);
			intent.setAction(ACTION_PREV);
			rv.setOnClickPendingIntent(R.id.button_previous, PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		}
		{
			Intent intent = new Intent(ctx, MainService.class);
			intent.setAction(ACTION_PLAY_PAUSE);
			rv.setOnClickPendingIntent(R.id.button_playpause, PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		}
		{
			Intent intent = new Intent(ctx, MainService.class);
			intent.setAction(ACTION_NEXT);
			rv.setOnClickPendingIntent(R.id.button_next, PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		}

		{
			Intent intent = new Intent(ctx, MainActivity.class);
			intent.setAction(ACTION_SHOW_PLAYING);
			rv.setOnClickPendingIntent(R.id.image_album_art, PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}

		return rv;
	}

	private static PendingIntent makeActivityPI(Context ctx, String action) {
		Intent i = new Intent(ctx, MainActivity.class);
		if (action != null) {
			i.setAction(action);
		}
		return PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent makeServicePI(Context ctx, String action) {
		Intent i = new Intent(ctx, MainService.class);
		if (action != null) {
			i.setAction(action);
		}
		return PendingIntent.getService(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE);
	}

	private static Notification buildNotification(Context ctx) {
		boolean isPlaying = foobar2000instance.instance != null && foobar2000instance.instance.isPlaying();

		NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "foobar2000");

		// Actions are added in the order Previous, Play or Pause, Next, matching indices 0, 1 and
		// 2 in the compact view below.
		b.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_previous, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));

		if (isPlaying)
			b.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_PAUSE)));
		else
			b.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_PLAY)));

		b.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_next, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(ctx, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));

		NowPlayingInfo info = InfoWatcher(ctx).info();
		if (info.Valid) {
			b.setContentTitle(info.Title);

			String l2 = info.Artist + " - " + info.Album;
			// The second line is left out when artist and album join into exactly that placeholder
			// text.
			if (!l2.equals("Unknown artist - ?"))
				b.setContentText(info.Artist + " - " + info.Album);
			b.setTicker(info.Artist + " - " + info.Title);
		} else {
			b.setTicker("foobar2000");
			b.setContentTitle("foobar2000");
			b.setContentText("stopped");
		}

		b.setContentIntent(makeActivityPI(ctx, null));

		b.setSmallIcon(R.drawable.smallicon);
		if (optionShowAlbumArt()) {
			b.setLargeIcon(PrepImageV2(ctx, imgSizeNotificationBig));
		}

		b.setCategory(Notification.CATEGORY_TRANSPORT);

		// One intent serves both the cancel button and the delete intent, so either way
		// ACTION_CLOSE reaches MainService.
		PendingIntent close_pi = makeServicePI(ctx, ACTION_CLOSE);

		androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
				.setMediaSession(MainService.mediaSessionToken())
				.setShowActionsInCompactView(0, 1, 2)
				.setShowCancelButton(true)
				.setCancelButtonIntent(close_pi);
		b.setStyle(mediaStyle);

		b.setDeleteIntent(close_pi);
		// Ongoing only while playing, so the user can swipe the notification away when paused or
		// stopped.
		b.setOngoing(isPlaying);

		Notification n = b.build();

		n.audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
		return n;
	}

	static final int NOTIFY_ID = 101;

	private static boolean isAppRunning() {
		return MainActivity.instance != null || MainService.instance != null;
	}

	/**
	 * After a user shutdown, the flag is cleared only once nothing is running. Otherwise the
	 * notification is removed when nothing is running, and refreshed while something is.
	 */
	static void shutdownCheck() {
		if (g_userShutdown) {
			if (!isAppRunning())
				g_userShutdown = false;
		} else {
			if (!isAppRunning()) {
				shutdown();
			} else {
				refresh();
			}
		}
	}

	/**
	 * The flag is set even with no context; cancelling and updating widgets need the stored
	 * context.
	 */
	static void shutdown() {
		g_userShutdown = true;
		if (g_ctx != null) {
			nm().cancel(NOTIFY_ID);
			WidgetProviderCommon.TriggerUpdate(g_ctx);
		}
	}

	static void startup() {
		g_userShutdown = false;
	}

	static final String ACTION_CLOSE = "com.ixbera.close";
	static final String ACTION_STOP = "com.ixbera.stop";
	static final String ACTION_PLAY = "com.ixbera.play";
	static final String ACTION_PREV = "com.ixbera.prev";
	static final String ACTION_NEXT = "com.ixbera.next";
	static final String ACTION_PAUSE = "com.ixbera.pause";
	static final String ACTION_REWIND = "com.ixbera.rewind";
	static final String ACTION_FASTFORWARD = "com.ixbera.fastforward";
	static final String ACTION_SHOW_PLAYING = "com.ixbera.showplaying";
	static final String ACTION_PLAY_PAUSE = "com.ixbera.playpause";

	/**
	 * Rebuilds and posts only with a context, a live activity or service, and no user shutdown;
	 * widgets are updated only on that path. Any failure is logged.
	 */
	private static void refresh() {
		try {
			if (g_ctx != null && isAppRunning() && !g_userShutdown) {
				mNotify = buildNotification(g_ctx);
				sendNotify();
				WidgetProviderCommon.TriggerUpdate(g_ctx);
			}
		} catch (Exception e) {
			Utility.consoleOutput("Notification refresh failure");
			Utility.printException(e);
		}
	}
	/**
	 * setup runs only while no notification has been built, and that path builds one through
	 * refresh. The result is still null if refresh skipped posting.
	 */
	static Notification makeNotification(Context ctx) {
		if (mNotify == null) {
			setup(ctx);
		}
		return mNotify;
	}
}
