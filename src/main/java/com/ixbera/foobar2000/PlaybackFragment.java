/*
 * Shows the current track's title, artist, album, track number, elapsed and remaining time, seek
 * bar and artwork, and turns the play, previous, next and seek controls into calls on
 * foobar2000instance.instance. A PlaybackStatusWatcher created in onStart reports changes through
 * the Notify methods, and each of them re-reads NowPlayingInfo through refreshFields. While a
 * valid track is playing, a half-second cyclic timer moves the seek bar and time labels. Artwork
 * is requested from the watcher at the measured size of the artwork view, with a stub image used
 * when there is none. onStop removes the layout listener and releases the watcher, the bitmap
 * handle and the timer.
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

public class PlaybackFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener, PlaybackStatusWatcher.Notify {
    /**
     * Non-null only between onStart and cleanup; running() treats it as the lifecycle flag, so the
     * refresh paths that check it do nothing while it is null.
     */
    private PlaybackStatusWatcher m_watcher = null;
    /**
     * Last snapshot from NowPlayingInfo.get(); refreshFields compares its Paused flag with the new
     * one to decide whether the play button icon must change.
     */
    private NowPlayingInfo mLastState = null;
    /**
     * Measured artwork view size, 0 until a nonzero layout is seen; cleanup resets it so the next
     * onStart registers the size with the new watcher.
     */
    private int mImgWidth = 0, mImgHeight = 0;
    /**
     * Artwork handle from the watcher, 0 meaning none; it goes through Utility.release before
     * replacement and in cleanup.
     */
    private long m_currentBitmap = 0;
    /**
     * True only while the artwork's long press is showing its menu, so setupContextMenu knows
     * which menu to build.
     */
    private boolean m_triggerMenuAA = false;
    private Bitmap m_stubImage = null;
    /**
     * Seek bar resolution: any position maps to one of 0..200 steps.
     */
    private static final int seekbarMax = 200;
    private Utility.Timer m_timer = null;
    /**
     * A new track needs its artwork refreshed as well; the other callbacks only update text, time
     * and buttons.
     */
    @Override
    public void onTrack(long p_ctime) {
        refreshFields();
        refreshPic();
    }

    @Override
    public void onPause(boolean p_state) {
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
        // Inflate the layout for this fragment

        View inflated = inflater.inflate(R.layout.fragment_playback, container, false);

        SeekBar seeker = inflated.findViewById(R.id.seekBar);
        if (seeker != null) {
            seeker.setMax(seekbarMax);
            seeker.setOnSeekBarChangeListener(this);
        }
        ((ImageButton) inflated.findViewById(R.id.buttonPrev)).setOnClickListener( this );
        ((ImageButton) inflated.findViewById(R.id.buttonNext)).setOnClickListener( this );
        ImageButton buttonPlayPause = inflated.findViewById(R.id.buttonPlay);
        buttonPlayPause.setOnClickListener( this );
        buttonPlayPause.setOnLongClickListener( this );

        {

            // A long press anywhere else clears the artwork flag, so the general playback menu is
            // built.
            inflated.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    m_triggerMenuAA = false;
                    v.showContextMenu();
                    return true;
                }
            });

        }

        inflated.findViewById(R.id.artwork).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The flag is true only across the showContextMenu call, so a menu built during
                // that call gets the artwork entries.
                m_triggerMenuAA = true;
                v.showContextMenu();
                m_triggerMenuAA = false;
                return true;
            }
        });



        return inflated;
    }

    @Override
    public void onClick(android.view.View v) {
        switch(v.getId()) {
            case R.id.buttonPlay:
                foobar2000instance.instance.userPlay();
                break;
            case R.id.buttonPrev:
                foobar2000instance.instance.userPrev();
                break;
            case R.id.buttonNext:
                foobar2000instance.instance.userNext();
                break;
        }
    }
    /**
     * Long-pressing play stops playback; any other view returns false and is left unhandled.
     */
    public boolean onLongClick(View v) {
        boolean rv = false;
        switch (v.getId()) {
            case R.id.buttonPlay:
                foobar2000instance.instance.userStop();
                rv = true;
                break;
        }
        return rv;
    }
    @Override
    public void onStart() {
        super.onStart();
        // The watcher lives only from onStart to cleanup, so a new one is made here on each
        // restart.
        if (m_watcher == null) {
            m_watcher = new PlaybackStatusWatcher( this );
        }
        m_watcher.toggleWatching(true);

        final View root = this.getView();
        if ( root == null ) return;

        final View aa = root.findViewById( R.id.artwork );
        if ( aa == null ) return;
        // The artwork view may be measured only after onStart, so its size is rechecked on every
        // layout pass; refreshImgSize ignores unchanged sizes.
        aa.getViewTreeObserver().addOnGlobalLayoutListener(m_layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
            refreshImgSize(root, aa);
        }
        });
        refreshFields();
        // Also checked now in case the view was already measured.
        refreshImgSize(root, aa);
    }

    private void refreshImgSize(View root, View aa) {
        // Ignores layout callbacks that still hold an older root view.
        if (root != getView()) return;
        int w = aa.getMeasuredWidth();
        int h = aa.getMeasuredHeight();
        // A zero dimension means the view is not laid out yet. For example, a first layout of
        // 300x300 replaces the watcher's image size and schedules a stub load; a later pass at the
        // same 300x300 does nothing.
        if (w != 0 && h != 0 && (w != mImgWidth || h != mImgHeight)) {
            Log.w("PlaybackFragment", "Image size: " + w + "x" + h);
            mImgWidth = w;
            mImgHeight = h;
            // Watching is paused while the image sizes are replaced, then resumed.
            m_watcher.toggleWatching(false);
            m_watcher.forgetImageSizes();
            m_watcher.addImageSize(w, h);
            m_watcher.toggleWatching(true);
            m_stubImage = null;
            // load the stub image after a short delay
            Utility.Timer.once(0.5, new Runnable() {
                @Override
                public void run() {
                    loadStubImage();
                }
            });
        }
    }

    void loadStubImage() {
        if (m_stubImage != null) return;
        final int w = mImgWidth;
        final int h = mImgHeight;

        Utility.LoadBitmapAsync("stockimage://album-art-stub", w, h, new Utility.LoadBitmapReply() {
            @Override
            public void OnBitmap(Bitmap bmp) {
                // Drops a stub loaded for an older size, and only shows it when no real artwork
                // handle is held.
                if (mImgWidth != w || mImgHeight != h) return;
                m_stubImage = bmp;
                if (m_currentBitmap == 0) {
                    View root = getView();
                    if (root != null) {
                        ImageView aa = root.findViewById(R.id.artwork);
                        if (aa != null) {
                            aa.setImageBitmap(m_stubImage);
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
            // Removed here, while the view still exists, so the artwork view is reachable.
            getView().findViewById(R.id.artwork).getViewTreeObserver().removeOnGlobalLayoutListener(m_layoutListener);
            m_layoutListener = null;
        }
        cleanup();
    }
    /**
     * Once this runs, running() is false, so timer ticks and refreshPic stop doing work.
     */
    private void cleanup() {
        if (m_watcher != null) {
            m_watcher.cleanup();
            m_watcher = null;
        }
        if (m_currentBitmap != 0) {
            Utility.release(m_currentBitmap);
            m_currentBitmap = 0;
        }
        m_stubImage= null;
        mImgHeight = mImgWidth = 0;
        toggleTimer(false);
    }
    void toggleTimer(boolean state) {
        // The timer is never started without a watcher, since onTimer reads the watcher's
        // position.
        if (!running()) state = false;
        if (m_timer == null && state) {
            m_timer = new Utility.Timer();
            m_timer.setCyclic(0.5, new Runnable() {
                @Override
                public void run() {
                    onTimer();
                }
            });
        }
        if (m_timer != null && !state) {
            m_timer.clear();
            m_timer = null;
        }
    }
    /**
     * Runs every 0.5 seconds while playing, pushing the watcher's position into the seek bar and
     * labels.
     */
    private void onTimer() {
        if (!running()) return;
        onPlaybackTime(m_watcher.positionMS());
    }
    void onPlaybackTime(long time) {
        View v = getView();
        if (v == null) return;
        if (mLastState == null) return;
        final SeekBar seeker = v.findViewById(R.id.seekBar);
        // Clamped so the progress and the remaining time cannot pass the end of the track.
        if (mLastState.DurationMS > 0 && time > mLastState.DurationMS) time = mLastState.DurationMS;
        // time is clamped to a known duration, so progress stays within 0..200. For example, 60000
        // of 240000 ms gives 200*60000/240000 = 50. A duration of 0 or less gives 0.
        seeker.setProgress( mLastState.DurationMS > 0 ? (int) (seekbarMax * time / mLastState.DurationMS) : 0);
        // Remaining time is duration minus elapsed, e.g. 240000 - 60000 = 180000 ms.
        seeker.setEnabled(mLastState.CanSeek);
        ((TextView)v.findViewById(R.id.timeElapsed)).setText(Utility.formatPlaybackTime(time));
        ((TextView)v.findViewById(R.id.timeRemaining)).setText(Utility.formatPlaybackTime(mLastState.DurationMS - time));
    }
    void updateText(int id, String what) {
        View root = this.getView();
        if (root == null) return;
        TextView tv = root.findViewById(id);
        if (tv != null) tv.setText(what);
    }
    void refreshPic() {
        if (!running()) return;
        if (mImgWidth <= 0 || mImgHeight <= 0) return;
        View root = getView();
        if (root == null) return;
        final ImageView aa = root.findViewById(R.id.artwork);
        if (aa == null) return;
        // The old handle is released before a new one is fetched; a result of 0 falls back to the
        // stub, which stays null until loadStubImage finishes.
        Utility.release(m_currentBitmap);
        m_currentBitmap = 0;
        m_currentBitmap = m_watcher.currentImage(mImgWidth, mImgHeight);
        if (m_currentBitmap != 0) {
            aa.setImageBitmap(Utility.getBitmap( m_currentBitmap ));
        } else {
            aa.setImageBitmap(m_stubImage);
        }
    }
    void refreshFields() {
        View v = getView();
        if (v == null) return;
        // With no earlier snapshot the previous state counts as paused, so the icon is set only
        // when the new state differs from that.
        boolean state = mLastState != null ? mLastState.Paused : true;
        NowPlayingInfo info = NowPlayingInfo.get();
        mLastState = info;
        onPlaybackTime(mLastState.PositionMS);
        SeekBar seeker = getView().findViewById(R.id.seekBar);
        seeker.setEnabled(mLastState.CanSeek);
        if (mLastState.Valid) {
            updateText(R.id.labelTitle, mLastState.Title);
            updateText(R.id.labelArtist, mLastState.Artist);
            updateText(R.id.labelAlbum, mLastState.Album);
            updateText(R.id.labelTrack, mLastState.IndexInAlbum);
        } else {
            updateText(R.id.labelTitle, "not playing" );
            updateText(R.id.labelArtist, "");
            updateText(R.id.labelAlbum, "");
            updateText(R.id.labelTrack, "");

        }
        // Only a change of the paused flag swaps the play and pause icons.
        if (state != mLastState.Paused) {
            ((ImageButton)getView().findViewById(R.id.buttonPlay)).setImageResource(mLastState.Paused ? R.drawable.play : R.drawable.pause);
        }
        // The timer runs only while a valid track is playing; a pause, a stop or an invalid state
        // stops it.
        toggleTimer(mLastState.Valid && !mLastState.Paused);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by onPlaybackTime arrives with fromUser false, so only drags seek and the
        // timer's updates do not feed back into seeking.
        if (fromUser) {
            if (mLastState != null && mLastState.DurationMS > 0 && mLastState.CanSeek) {
                // Inverse of the display mapping: progress 50 at 240000 ms gives 50*240000/200 =
                // 60000 ms.
                long psn = progress * mLastState.DurationMS / seekbarMax;
                foobar2000instance.instance.userPlaySeek(psn);
            }
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    /**
     * Returns false only when the artwork menu was requested after the watcher was released.
     */
    public boolean setupContextMenu(ContextMenu menu) {
        if (m_triggerMenuAA) {
            if (m_watcher == null) return false;
            PlaybackMenu.setupAA(menu, m_watcher.getImageType(), new PlaybackMenu.AAMenuCallback() {
                @Override
                public void selected(String type) {
                    if (m_watcher != null) {
                        m_watcher.setImageType(type);
                    }
                }
            });
            return true;
        }
        PlaybackMenu.setup(menu, 0);
        return true;
    }
    /**
     * True from onStart until cleanup in onStop.
     */
    private boolean running() { return m_watcher != null;}
}
