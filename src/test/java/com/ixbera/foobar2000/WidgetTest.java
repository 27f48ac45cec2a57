/*
 * Tests the home-screen widget providers and their configuration screens. Each test creates
 * widgets through ShadowAppWidgetManager, runs the configure activity as a host would and taps a
 * mode. It then plays tones through Engine and reads the widgets' rendered views. Taps on a widget
 * start MainService, and `tap` hands the recorded intent to the service itself. The
 * ExplicitBroadcasts shadow keeps each provider to the broadcasts addressed to it, so one
 * provider's update can't redraw another's widgets.
 */
package com.ixbera.foobar2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.util.Arrays;

/** Home-screen widgets and their configuration screens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Robolectric hands an explicit broadcast to every manifest receiver whose filter matches; a
     * device hands it to the named one only. This keeps each widget provider to its own updates
     * (robolectric.properties lists it).
     */
    @Implements(AppWidgetProvider.class)
    public static class ExplicitBroadcasts extends org.robolectric.shadows.ShadowBroadcastReceiver {
        /**
         * The provider behind this shadow; its class name is compared with the broadcast's
         * component.
         */
        @RealObject AppWidgetProvider real;

        /**
         * A reflector view of the provider's own `onReceive`. Calling through it skips this
         * shadow, which would otherwise be entered again.
         */
        @ForType(AppWidgetProvider.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct void onReceive(Context context, Intent intent);
        }

        @Implementation
        protected void onReceive(Context context, Intent intent) {
            // A broadcast with no component goes on to every provider; one naming another class
            // stops here.
            if (intent.getComponent() != null && !intent.getComponent().getClassName().equals(real.getClass().getName())) return;
            reflector(Direct.class, real).onReceive(context, intent);
        }
    }

    ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The host opens the configuration screen for a new widget; the user taps a choice. */
    static Activity configure(Class<? extends Activity> screen, int id, int choice) {
        // Builds the intent a host sends: the configure action with the new widget's id.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        // With `choice` 0, nothing is tapped and the screen is left open, as for a user who hasn't
        // chosen.
        if (choice != 0) a.findViewById(choice).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** The host taps a view of the widget; MainService gets the command it sends. */
    static void tap(View v, int id, MainService service) {
        // Drains services started earlier, so the one read after the tap is the tap's own.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }
        v.findViewById(id).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Delivers the recorded intent to the service by hand; flags 0 and start id 3 are values
        // the test picks.
        service.onStartCommand(sent, 0, 3);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void widgetsShowNowPlayingAndSendCommands() throws Exception {
        File low = StartTest.addTone("Tones", "Low.wav", 2), high = StartTest.addTone("Tones", "High.wav", 2);
        StartTest.start();
        MainService service = PlaybackTest.service();
        int mini = widgets().createWidget(WidgetProviderMiniPlayer.class, R.layout.widget_miniplayer);
        Activity config = configure(WidgetConfigActivity.class, mini, R.id.widget_npinfo);
        // A host keeps a configured widget only when the screen returns RESULT_OK with that
        // widget's id.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(mini, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        int button = widgets().createWidget(WidgetProviderButton.class, R.layout.widget_button);
        configure(WidgetButtonConfigActivity.class, button, R.id.widget_next);
        int art = widgets().createWidget(WidgetProviderAlbumArt.class, R.layout.widget_albumart);

        // The queue is High then Low, starting at High.
        Engine.play(Arrays.asList(high, low), 0);
        ShadowLooper.idleMainLooper();
        View miniView = widgets().getViewFor(mini);
        // Titles come from file names without their extension, and the album from the folder name,
        // as `Engine.title` and `Engine.album` give them.
        assertEquals("High", text(miniView, R.id.text_title));
        assertEquals("Tones", text(miniView, R.id.text_album));
        // the mode chosen: now-playing info has no buttons
        assertEquals(null, miniView.findViewById(R.id.button_playpause));
        assertNotNull(widgets().getViewFor(art).findViewById(R.id.image_album_art));

        // The button widget was configured as next, so its tap moves playback from High to Low,
        // and the mini player shows the change.
        tap(widgets().getViewFor(button), R.id.button, service);
        assertEquals(low, Engine.nowPlaying());
        assertEquals("Low", text(widgets().getViewFor(mini), R.id.text_title));
    }

    @Test
    public void modesAreKeptPerWidgetCancelKeepsNoneDeleteForgets() throws Exception {
        StartTest.addTone("Tones", "Low.wav", 2);
        StartTest.start();
        PlaybackTest.service();
        int a = widgets().createWidget(WidgetProviderMiniPlayer.class, R.layout.widget_miniplayer);
        int b = widgets().createWidget(WidgetProviderMiniPlayer.class, R.layout.widget_miniplayer);
        configure(WidgetConfigActivity.class, a, R.id.widget_buttons);
        // No choice is tapped and the screen is finished, so it ends with RESULT_CANCELED and b
        // stores no mode.
        Activity cancelled = configure(WidgetConfigActivity.class, b, 0);
        cancelled.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        ShadowLooper.idleMainLooper();
        // Modes are looked up per widget id: a keeps buttons while b falls back to the default.
        assertEquals(WidgetProviderMiniPlayer.MODE_BUTTONS, WidgetConfigActivity.queryWidgetLayout(RuntimeEnvironment.getApplication(), a));
        assertEquals(WidgetProviderMiniPlayer.MODE_DEFAULT, WidgetConfigActivity.queryWidgetLayout(RuntimeEnvironment.getApplication(), b));
        // buttons only for a, the default mini player (text and buttons) for b
        assertTrue(widgets().getViewFor(a).findViewById(R.id.text_title) == null && widgets().getViewFor(a).findViewById(R.id.button_next) != null);
        assertTrue(widgets().getViewFor(b).findViewById(R.id.text_title) != null && widgets().getViewFor(b).findViewById(R.id.button_next) != null);
        // Deleting a forgets its stored mode, so the lookup gives the default again.
        new WidgetProviderMiniPlayer().onDeleted(RuntimeEnvironment.getApplication(), new int[] {a});
        assertEquals(WidgetProviderMiniPlayer.MODE_DEFAULT, WidgetConfigActivity.queryWidgetLayout(RuntimeEnvironment.getApplication(), a));
    }
}
