/*
 * Receives transport commands from the media session and forwards them to the player, behind a
 * lock set off by rapid play or pause presses. suppressCheck runs before every command: play and
 * pause count toward a streak, while other commands only check the lock. The count resets when
 * more than one second passes between two calls; five counted presses in a row lock the controls
 * and five more unlock them, with a toast at each step. All state is static and shared by every
 * callback instance.
 */
package com.ixbera.foobar2000;

import android.support.v4.media.session.MediaSessionCompat;

final class MediaSessionCallback extends MediaSessionCompat.Callback {
    /**
     * Time of the previous call in milliseconds; zero before the first call, which skips the gap
     * check.
     */
    private static long suppressTimer = 0;
    private static int suppressCounter = 0;
    private static final int suppressCounterMax = 5;
    private static boolean bSuppressed = false;

    /**
     * Fixed at the verbose level, so every log line below is printed.
     */
    private static final int debugLevel = 2;
    private static final int debugNone = 0;
    private static final int debugBasic = 1;
    private static final int debugVerbose = 2;

    /**
     * Returns true when the command must be dropped. Example: five play presses under a second
     * apart raise the counter to 5, which sets the lock, resets the counter to 0 and drops that
     * fifth press.
     */
    static boolean suppressCheck(boolean toCount) {
        long curTime = System.currentTimeMillis();
        if (suppressTimer != 0) {
            final long elapsed = curTime - suppressTimer;
            if (debugLevel >= debugVerbose) {
                Utility.consoleOutput("MediaSessionCallback elapsed=" + elapsed);
            }
            // A pause over one second resets only the streak; a lock stays in place.
            if (elapsed > 1000) {
                if (debugLevel >= debugBasic) {
                    Utility.consoleOutput("MediaSessionCallback clearing counter");
                }
                suppressCounter = 0;
            }
        }
        suppressTimer = curTime;
        if (bSuppressed) {
            if (toCount) {
                if (++suppressCounter == suppressCounterMax) {
                    suppressCounter = 0;
                    bSuppressed = false;
                    Utility.toastMessage("Playback controls unlocked", false);
                } else {
                    // While locked, a third counted press shows 5 − 3 = 2 more presses needed; the
                    // press itself is still dropped.
                    Utility.toastMessage("Press play/pause " + (suppressCounterMax - suppressCounter) + " more times to unlock playback controls.", false);
                }
            } else {
                // Uncounted commands such as skip or seek are dropped while locked and only show
                // the lock message.
                Utility.toastMessage("Playback controls locked, press play/pause 5 times to unlock.", false);
            }
            return true;
        } else {
            if (toCount) {
                ++suppressCounter;
                if (debugLevel >= debugVerbose) {
                    Utility.consoleOutput("MediaSessionCallback suppressCounter=" + suppressCounter);
                }
                if (suppressCounter == suppressCounterMax) {
                    suppressCounter = 0;
                    bSuppressed = true;
                    Utility.toastMessage("Playback controls locked, press play/pause 5 times to unlock.", false);
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onPlay() {
        try {
            // Play and pause both count toward the lock; any Throwable, including one from a
            // missing player instance, is swallowed so it never reaches the session.
            if (!suppressCheck(true)) {
                if (debugLevel >= debugBasic) {
                    Utility.consoleOutput("MediaSessionCallback.onPlay");
                }
                foobar2000instance.instance.userPlay();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onPause() {
        try {
            if (!suppressCheck(true)) {
                if (debugLevel >= debugBasic) {
                    Utility.consoleOutput("MediaSessionCallback.onPause");
                }
                foobar2000instance.instance.userPlay();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onSkipToNext() {
        try {
            // Skip, seek, stop and wind commands do not count toward the lock; they are only
            // blocked by it.
            if (!suppressCheck(false)) {
                if (debugLevel >= debugBasic) {
                    Utility.consoleOutput("MediaSessionCallback.onSkipToNext");
                }
                foobar2000instance.instance.userNext();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onSkipToPrevious() {
        try {
            if (!suppressCheck(false)) {
                if (debugLevel >= debugBasic) {
                    Utility.consoleOutput("MediaSessionCallback.onSkipToPrevious");
                }
                foobar2000instance.instance.userPrev();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onFastForward() {
        try {
            if (!suppressCheck(false)) {
                if (debugLevel >= debugBasic) {
                    Utility.consoleOutput("MediaSessionCallback.onFastForward");
                }
                foobar2000instance.instance.userFastForward();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onRewind() {
        try {
            if (!suppressCheck(false)) {
                if (debugLevel >= debugBasic) {
                    Utility.consoleOutput("MediaSessionCallback.onRewind");
                }
                foobar2000instance.instance.userRewind();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onStop() {
        try {
            if (!suppressCheck(false)) {
                if (debugLevel >= debugBasic) {
                    Utility.consoleOutput("MediaSessionCallback.onStop");
                }
                foobar2000instance.instance.userStop();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onSeekTo(long pos) {
        try {
            if (!suppressCheck(false)) {
                if (debugLevel >= debugBasic) {
                    Utility.consoleOutput("MediaSessionCallback.onSeekTo");
                }
                // The session's target position is passed through unchanged.
                foobar2000instance.instance.userPlaySeek(pos);
            }
        } catch (Throwable e) {
        }
    }
}
