/*
 * Drives a now-playing screen: track labels, a play/pause button, a seek bar with elapsed and
 * remaining time, and artwork sized to its view. A PlaybackStatusWatcher created in onStart calls
 * back on track, pause, info and seek changes, and each of these rereads NowPlayingInfo through
 * refreshFields. While a valid track plays unpaused, a half-second timer polls the watcher for the
 * position. A layout listener registers the artwork's measured size with the watcher and loads a
 * stub image for that size. onStop removes the listener and drops the watcher, bitmaps, size and
 * timer, so onStart rebuilds all of them.
 */
package com.ixbera.foobar2000;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public final class PlaybackFragmentClassic extends Fragment
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener, PlaybackStatusWatcher.Notify {
    /**
     * Seek bar range is 0..200, so on a 100 s track each step is 0.5 s.
     */
    static final private int seekbarMax = 200;
    private PlaybackStatusWatcher m_watcher = null;
    private NowPlayingInfo mLastState = null;
    /**
     * Last nonzero measured artwork size; 0 means not measured yet, and refreshPic then does
     * nothing.
     */
    private int mImgWidth = 0, mImgHeight = 0;
    /**
     * Native handle of the artwork now shown. It is released before being replaced and in cleanup;
     * 0 while the stub is shown.
     */
    private long m_currentBitmap = 0;
    /**
     * Tells setupContextMenu whether the menu came from the artwork; only the artwork's long-press
     * handler sets it, and only around its showContextMenu call.
     */
    private boolean m_triggerMenuAA = false;
    /**
     * Placeholder artwork at the current size, shown whenever the watcher has no image.
     */
    private Bitmap m_stubImage = null;
    private Utility.Timer m_timer = null;

    @Override
    public void onTrack(long handle) {
        // A new track changes both the text and the artwork; the other events change only the
        // text.
        refreshFields(); refreshPic();
    }

    @Override
    public void onPause(boolean pause) {
        refreshFields();
    }

    @Override
    public void onInfoChange() {
        refreshFields();
    }

    @Override
    public void onSeek() {
        refreshFields();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback, container, false);
        SeekBar sb = view.findViewById(R.id.seekBar);
        if (sb != null) {
            sb.setMax(seekbarMax);
            sb.setOnSeekBarChangeListener(this);
        }
        ((ImageButton)view.findViewById(R.id.buttonPrev)).setOnClickListener(this);
        ((ImageButton)view.findViewById(R.id.buttonNext)).setOnClickListener(this);

        ImageButton btn = view.findViewById(R.id.buttonPlay);
        btn.setOnClickListener(this); btn.setOnLongClickListener(this);

        // A long press anywhere else opens the general playback menu, so the flag is cleared
        // first.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                m_triggerMenuAA = false;
                v.showContextMenu();
                return true;
            }
        });

        view.findViewById(R.id.artwork).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                m_triggerMenuAA = true;
                v.showContextMenu();
                m_triggerMenuAA = false;
                return true;
            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonPrev:
                foobar2000instance.instance.userPrev();
                break;
            case R.id.buttonPlay:
                foobar2000instance.instance.userPlay();
                break;
            case R.id.buttonNext:
                foobar2000instance.instance.userNext();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean rv = false;
        switch (v.getId()) {
            case R.id.buttonPlay:
                rv = true;
                foobar2000instance.instance.userStop();
                break;
        }
        return rv;
    }

    @Override
    public void onStart() {
        super.onStart();
        // cleanup in onStop sets the watcher to null, so a new one is made here on each start, and
        // running() is true from now until the stop.
        if (m_watcher == null) m_watcher = new PlaybackStatusWatcher(this);
        m_watcher.toggleWatching(true);
        final View root = getView();
        if (root != null) {
            final View aa = root.findViewById(R.id.artwork);
            if (aa != null) {
                // Each layout pass checks the artwork size again, because it can change after the
                // first measure.
                aa.getViewTreeObserver().addOnGlobalLayoutListener(m_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        refreshImgSize(root, aa);
                    }
                });
                // Both also run once now instead of waiting for the next layout pass.
                refreshFields();
                refreshImgSize(root, aa);
            }
        }
    }
    private void refreshImgSize(View root, View aa) {
        // Ignores calls whose root is no longer this fragment's current view.
        if (root != getView()) return;
        int w,h;
        w = aa.getMeasuredWidth(); h = aa.getMeasuredHeight();
        // A zero size means the view is not laid out yet, and an unchanged size needs no work.
        // Example: 0x0 is skipped, 300x300 is registered, and later 300x300 passes are skipped.
        if (w != 0 && h != 0 && (w != mImgWidth || h != mImgHeight)) {
            Log.w("PlaybackFragment", "Image size: " + w + "x" + h);
            mImgWidth = w; mImgHeight = h;
            // Watching is paused while the size list is replaced, then resumes with the single new
            // size.
            m_watcher.toggleWatching(false);
            m_watcher.forgetImageSizes();
            m_watcher.addImageSize(w,h);
            m_watcher.toggleWatching(true);
            m_stubImage = null;
            // The stub load is delayed half a second, and loadStubImage reads the size when it
            // runs, not when it was scheduled.
            Utility.Timer.once(0.5, new Runnable() {
                @Override
                public void run() {
                    loadStubImage();
                }
            });
        }
    }
    /**
     * Skips when a stub is already loaded. A reply is kept only if the size has not changed since
     * the request, and it is shown only while no real artwork is displayed.
     */
    void loadStubImage() {
        if (m_stubImage != null) return;
        final int w = mImgWidth, h = mImgHeight;
        Utility.LoadBitmapAsync("stockimage://album-art-stub", w, h, new Utility.LoadBitmapReply() {
            @Override
            public void OnBitmap(Bitmap bm) {
                if (mImgWidth == w && mImgHeight == h) {
                    m_stubImage = bm;
                    if (m_currentBitmap == 0) {
                        View view = getView();
                        if (view != null) {
                            ImageView iv = (ImageView) view.findViewById(R.id.artwork);
                            if (iv != null) iv.setImageBitmap(m_stubImage);
                        }
                    }
                }
            }
        });
    }

    /**
     * Added in onStart and removed in onStop, while the view still exists.
     */
    private ViewTreeObserver.OnGlobalLayoutListener m_layoutListener = null;
    @Override
    public void onStop() {
        super.onStop();
        if (m_layoutListener != null) {
            getView().findViewById(R.id.artwork).getViewTreeObserver().removeOnGlobalLayoutListener(m_layoutListener);
            m_layoutListener = null;
        }
        cleanup();
    }

    /**
     * Returns to the state before onStart: no watcher, bitmap, stub, size or timer. Clearing the
     * size makes the next layout pass register it again.
     */
    private void cleanup() {
        if (m_watcher != null) {
            m_watcher.cleanup();
            m_watcher = null;
        }
        if (m_currentBitmap != 0) {
            Utility.release(m_currentBitmap); m_currentBitmap = 0;
        }
        m_stubImage = null;
        mImgWidth = mImgHeight = 0;
        toggleTimer(false);
    }
    /**
     * A timer can start only while a watcher exists; otherwise any request becomes a stop. Asking
     * to start twice keeps the one timer.
     */
    void toggleTimer(boolean v) {
        if (!running()) v = false;
        if (m_timer == null && v) {
            m_timer = new Utility.Timer();
            m_timer.setCyclic(0.5, new Runnable() {
                @Override
                public void run() {
                    onTimer();
                }
            });
        }
        if (m_timer != null && !v)  {
            m_timer.clear();
            m_timer = null;
        }
    }
    private void onTimer() {
        if (!running()) return;
        // Polls the watcher for the position, so the time moves on between playback events.
        long time = m_watcher.positionMS();
        onPlaybackTime(time);
    }

    private boolean running() {return m_watcher != null;}
    /**
     * Needs a view and a cached state, so it does nothing before the first refreshFields.
     */
    void onPlaybackTime(long time) {
        View root = getView();
        final NowPlayingInfo s = mLastState;
        if (root == null || s == null) return;
        SeekBar sb = root.findViewById(R.id.seekBar);
        // Clamped to a known duration so the bar never passes the end and the remaining time never
        // goes negative; with none, the remaining time shows as "-".
        if (s.DurationMS > 0 && time > s.DurationMS) time = s.DurationMS;
        // Example: 30000 ms into a 120000 ms track gives 200 * 30000 / 120000 = 50. time is a
        // long, so the product does not overflow an int.
        sb.setProgress(s.DurationMS > 0 ? (int) (seekbarMax * time / s.DurationMS) : 0);
        sb.setEnabled(s.CanSeek);
        ((TextView)root.findViewById(R.id.timeElapsed)).setText(Utility.formatPlaybackTime(time));
        ((TextView)root.findViewById(R.id.timeRemaining)).setText(Utility.formatPlaybackTime(s.DurationMS - time));
    }
    void updateText(int id, String text) {
        View root = getView();
        if (root != null) {
            TextView tv = root.findViewById(id);
            if (tv!= null) tv.setText(text);
        }
    }
    /**
     * Needs a running watcher and a measured size. The old handle is released before the new one
     * is fetched; a 0 result falls back to the stub, which may still be null.
     */
    void refreshPic() {
        if (!running()) return;
        if (mImgWidth <= 0 || mImgHeight <= 0) return;
        View root = getView();
        if (root != null) {
            ImageView iv = (ImageView) root.findViewById(R.id.artwork);
            if (iv != null) {
                Utility.release(m_currentBitmap); m_currentBitmap = 0;
                m_currentBitmap = m_watcher.currentImage(mImgWidth, mImgHeight);
                if (m_currentBitmap != 0) {
                    iv.setImageBitmap(Utility.getBitmap(m_currentBitmap));
                } else {
                    iv.setImageBitmap(m_stubImage);
                }
            }
        }
    }
    void refreshFields() {
        View root = getView();
        if (root == null) return;
        // With no earlier state the button counts as showing play. So the first refresh during
        // playback (wasPaused true, Paused false) switches it to pause.
        final boolean wasPaused = mLastState != null ? mLastState.Paused : true;
        final NowPlayingInfo s = NowPlayingInfo.get(); mLastState = s;
        onPlaybackTime(s.PositionMS);
        ((SeekBar)getView().findViewById(R.id.seekBar)).setEnabled(s.CanSeek);
        if (s.Valid) {
            updateText(R.id.labelTitle, s.Title);
            updateText(R.id.labelArtist, s.Artist);
            updateText(R.id.labelAlbum, s.Album);
            updateText(R.id.labelTrack, s.IndexInAlbum);
        } else {
            updateText(R.id.labelTitle, "not playing");
            updateText(R.id.labelArtist, "");
            updateText(R.id.labelAlbum, "");
            updateText(R.id.labelTrack, "");
        }
        // The icon is set only when the paused flag flips.
        if (wasPaused != s.Paused) {
            ((ImageButton) getView().findViewById(R.id.buttonPlay)).setImageResource(s.Paused ? R.drawable.play : R.drawable.pause);
        }
        // The timer runs only while a valid track plays unpaused; any other state stops it.
        boolean bTimer = true;
        if (!s.Valid || s.Paused) bTimer = false;
        toggleTimer(bTimer);
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and only with a known duration on a seekable track. Example:
        // progress 50 on a 120000 ms track seeks to 50 * 120000 / 200 = 30000 ms; the cast to long
        // comes first, so the product cannot overflow an int.
        if (fromUser && mLastState != null) if (mLastState.DurationMS > 0 && mLastState.CanSeek) {
            final long seekPos = (long) progress * mLastState.DurationMS / seekbarMax;
            foobar2000instance.instance.userPlaySeek(seekPos);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Picks the artwork-type menu or the general playback menu by the flag set in the long-press
     * handlers. Returns false only when the artwork menu is asked for while no watcher exists.
     */
    public boolean setupContextMenu(ContextMenu menu) {
        if (m_triggerMenuAA) {
            final PlaybackStatusWatcher w = m_watcher;
            if (w == null) return false;
            PlaybackMenu.setupAA(menu, w.getImageType(), new PlaybackMenu.AAMenuCallback() {
                @Override
                public void selected(String type) {
                    // Uses the current watcher rather than the captured one, and does nothing if
                    // it has been cleared since the menu opened.
                    if (m_watcher != null) m_watcher.setImageType(type);
                }
            });
        } else {
            PlaybackMenu.setup(menu, 0);
        }
        return true;
    }

}
