/*
 * Shows a dim screen with the current time and, while playing, the artist and title. A cyclic
 * one-second timer and playback notifications from a PlaybackStatusWatcher both call refresh. The
 * watcher and the timer are started when the view is created and stopped in onDestroyView. A tap
 * toggles pause, and a long press opens the context menu that setupContextMenu fills with pause or
 * resume and an exit from the dim screen.
 */
package com.ixbera.foobar2000;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

public final class DimScreenFragment extends Fragment {
    Utility.Timer m_timer = null;
    PlaybackStatusWatcher m_statusWatcher = null;
    /**
     * A weak reference, so refresh can reach the view without keeping it alive; refresh stops
     * early once it is cleared.
     */
    WeakReference<View> m_rootView = null;

    public DimScreenFragment() {
        super(R.layout.dimscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the reference to any earlier view before a new one is inflated.
        if (m_rootView != null) {
            m_rootView.clear();
            m_rootView = null;
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Starts the watcher and timer only when a view was inflated; otherwise it makes sure they
        // are stopped.
        toggle(rootView != null);

        if (rootView != null) {
            m_rootView = new WeakReference<>(rootView);

            rootView.setOnClickListener(v -> {
                foobar2000instance.instance.userTogglePause();
            });

            rootView.setOnLongClickListener(v -> {
                rootView.showContextMenu();
                return true;
            });

            refresh();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        toggle(false);
    }

    /**
     * Turning the timer on twice keeps the one timer. Turning it off clears it and sets it to
     * null, so a later call with true creates a new one.
     */
    void toggleTimer(boolean status) {
        if (status) {
            if (m_timer == null) {
                m_timer = new Utility.Timer();
                m_timer.setCyclic(1.0, this::refresh);
            }
        } else {
            if (m_timer != null) {
                m_timer.clear();
                m_timer = null;
            }
        }
    }

    void toggle(boolean status) {
        toggleStatus(status);
        toggleTimer(status);
    }

    /**
     * Every playback notification, whatever its arguments, redraws the whole view through refresh.
     */
    void toggleStatus(boolean status) {
        if (status) {
            if (m_statusWatcher == null) {
                m_statusWatcher = new PlaybackStatusWatcher(new PlaybackStatusWatcher.Notify() {
                    @Override
                    public void onTrack(long dummy) {
                        refresh();
                    }

                    @Override
                    public void onPause(boolean status) {
                        refresh();
                    }

                    @Override
                    public void onInfoChange() {
                        refresh();
                    }

                    @Override
                    public void onSeek() {
                        refresh();
                    }
                });
                m_statusWatcher.startWatchingNoStatus();
            }
        } else {
            if (m_statusWatcher != null) {
                m_statusWatcher.cleanup();
                m_statusWatcher = null;
            }
        }
    }

    /**
     * Does nothing without a live view, and skips any text view missing from the layout. The
     * now-playing line is empty when nothing plays or the watcher is gone.
     */
    private void refresh() {
        if (m_rootView == null) return;
        View v = m_rootView.get();
        if (v == null) return;
        TextView sysTime = v.findViewById(R.id.systemtime);
        if (sysTime != null) {
            sysTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
        }
        TextView nowPlaying = v.findViewById(R.id.now_playing);
        if (nowPlaying != null) {
            nowPlaying.setText(
                    m_statusWatcher != null && m_statusWatcher.isPlaying() ? m_statusWatcher.info().ArtistTitle() : ""
            );
        }
    }
    /**
     * Remembers the last menu filled, so a repeat call with the same menu instance adds no
     * duplicate items; the weak reference does not keep the menu alive.
     */
    static WeakReference<ContextMenu> m_lastContextMenu;
    public static boolean setupContextMenu(ContextMenu menu) {
        if (m_lastContextMenu != null && m_lastContextMenu.get() == menu) {
            return true;
        }
        m_lastContextMenu = new WeakReference<>(menu);
        // Pause is offered while playing and Resume when playback can resume; otherwise neither is
        // added. "Show playback controls" is always added and turns off the Android.useDimScreen
        // setting.
        if (foobar2000instance.instance.isPlaying()) {
            menu.add("Pause")
                    .setOnMenuItemClickListener(item -> {
                        foobar2000instance.instance.userPause();
                        return true;
                    });
        } else if (foobar2000instance.instance.canResume()) {
            menu.add("Resume")
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            foobar2000instance.instance.userResume();
                            return true;
                        }
                    });
        }
        menu.add("Show playback controls").setOnMenuItemClickListener(item -> {
            Utility.setConfigBool("Android.useDimScreen", false);
            return true;
        });
        return true;
    }
}
