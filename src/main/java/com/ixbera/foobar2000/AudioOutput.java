/*
 * Streams PCM audio to an Android AudioTrack in streaming mode, for 8-bit, 16-bit or float
 * samples. create opens the track, retrying on failure. A caller then asks canWrite how many
 * frames fit and passes data to write or write2, which count frames written. Latency is that count
 * minus the track's playback head, and playback starts by itself once half the buffer is queued.
 * forcePlay pads the free space with silence and sets an end-of-stream flag that makes both write
 * methods return early, and flush rebuilds the track.
 */
package com.ixbera.foobar2000;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioOutput {
    private AudioTrack mAudioTrack = null;
    private int mSampleRate;
    private int mChannels;
    private int mChanMask;
    
    private int mBPS;
    
    private int mBufferBytes;
    private boolean mPaused = false;
    
    /**
     * Frames handed to the track since the last open; it is reset there and compared with the
     * playback head to get latency.
     */
    private int mWroteFrames = 0;
    
    private boolean mPlaying = false;
    private boolean mEndOfStream = false;
    
    private float mVolume = 1;

    /**
     * Returns null when bps is not 8, 16 or 32, or when the track cannot be created after ten
     * attempts.
     */
    static AudioOutput create(int sampleRate, int channels, int chanMask, int bps, int bufferBytes)
    {
        AudioOutput ret = new AudioOutput();
        ret.mSampleRate = sampleRate;
        ret.mChannels = channels;
        ret.mChanMask = chanMask;
        ret.mBufferBytes = bufferBytes;
        ret.mBPS = bps;
        if (!ret.open()) return null;
        return ret;
    }

    private boolean open() {

        int failures = 0;
        // Up to ten attempts, 100 ms apart; an unsupported bps returns false at once, with no
        // retry.
        for (;;) {
            try {
                int encoding;
                switch(mBPS) {
                    case 8 : encoding = AudioFormat.ENCODING_PCM_8BIT; break;
                    case 16 : encoding = AudioFormat.ENCODING_PCM_16BIT; break;
                    // 32 bits selects float samples, not 32-bit integers.
                    case 32 : encoding = AudioFormat.ENCODING_PCM_FLOAT; break;
                    default: return false;
                }

                mWroteFrames = 0;
                mPlaying = false;

                int bufferSizeMin = AudioTrack.getMinBufferSize(mSampleRate, mChanMask, encoding);
                // The buffer is raised to the platform minimum, and bufferFrames uses this
                // adjusted size.
                if (mBufferBytes < bufferSizeMin)
                    mBufferBytes = bufferSizeMin;
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChanMask, encoding, mBufferBytes, AudioTrack.MODE_STREAM);
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    // A new track starts at full volume, so a stored volume must be applied again
                    // after every reopen.
                    if (mVolume != 1) refreshVolume();

                    return true;
                }

            } catch (Throwable e) {
                // no throw plz
                Log.wtf( "AudioTrack", "Creation failure: " + e );
            }

            // Creation fail, reset and try again
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }

            failures ++;
            if (failures == 10) return false;

            try {
                Thread.sleep(100);
            } catch (Throwable e) {

            }
        }
    }

    int canWrite() { 
        try {
            if (mAudioTrack == null) return 0;
            int latency = getLatency_();
            // Free frames are the buffer size minus frames queued but not yet played: a 4096-frame
            // buffer with 5000 written and the head at 2000 gives latency 3000 and 1096 writable.
            int rv = bufferFrames() - latency;
            return rv >= 0 ? rv : 0;
        } catch (Throwable e) {
            // no throw plz
            Log.wtf("AudioTrack", "canWrite failure: " + e);
        }
        return 0;
    }

    int getLatency_() {
        int pos = mAudioTrack.getPlaybackHeadPosition();
        // A head past the written count is clamped to zero latency.
        int rv = mWroteFrames - pos;
        if (rv < 0) rv = 0;
        return rv;
    }

    int getLatency() {
        int rv = 0;
        try {
            if (mAudioTrack == null) return rv;
            rv = getLatency_();
        } catch (Throwable e) {
            // no throw plz
            Log.wtf("AudioTrack", "getPlaybackHeadPosition failure: " + e);
        }
        return rv;
    }

    void write2(ByteBuffer chunk, int bytes) {
        if (mAudioTrack == null || mEndOfStream) return;
        // The non-blocking write may take fewer bytes than offered or return a negative error
        // code, so only a positive result is counted.
        final int accepted = mAudioTrack.write(chunk, bytes, AudioTrack.WRITE_NON_BLOCKING);
        // Rewinds so the caller can refill the buffer from position 0. Only what the track took
        // is counted.
        chunk.rewind();

        wrote(accepted > 0 ? accepted : 0);
    }
    private void wrote(int bytes) {
        // Bytes become whole frames, and any partial frame is dropped: 10 bytes at 4 bytes per
        // frame count as 2.
        mWroteFrames += bytes / frameSize();

        if (!mPaused && !mPlaying) {
            // Playback starts once queued frames fill at least half the buffer, unless paused.
            if (getLatency() >= bufferFrames() / 2) setPlaying(true);
        }
    }
    void write(byte[] chunk, int bytes) {
        if (mAudioTrack == null || mEndOfStream) return;
        // A blocking write; the full byte count is recorded whatever the track returns.
        mAudioTrack.write(chunk, 0, bytes);

        wrote(bytes);
    }

    void setPause(boolean paused) {
        mPaused = paused;
        // Unpausing starts playback at once, even below the half-buffer threshold.
        setPlaying(!paused);
    }

    void flush()
    {
        // The track is rebuilt only if something was written; release discards queued audio, and
        // open resets the counters and the playing flag.
        if (mWroteFrames > 0) {
            mAudioTrack.release();
            mAudioTrack = null;

            try {
                Thread.sleep(10);
            } catch (Throwable e) {

            }
            open();
        }
    }

    void setPlaying(boolean playing)
    {
        if (mAudioTrack == null) return;

        // play and pause are called only when the state actually changes.
        if (mPlaying != playing)
        {

            if (playing) {
                mAudioTrack.play();
            } else {
                mAudioTrack.pause();
            }
            mPlaying = playing;
        }
    }

    void forcePlay() {
        mEndOfStream = true;
        if (mAudioTrack != null) {
            // Pads the free space with silence; these bytes are not added to mWroteFrames.
            int bytesFill = canWrite() * frameSize();
            if (bytesFill > 0) {
                byte[] silenceBuffer = new byte[bytesFill];
                mAudioTrack.write(silenceBuffer, 0, bytesFill);
            }
        }
        // Starts playback even when less than half the buffer is queued, unless paused.
        if (!mPaused) setPlaying(true);
    }

    int frameSize() {
        // Bytes per frame: two channels at 16 bits give 2 × 2 = 4.
        return mChannels * (mBPS / 8);
    }
    int bufferFrames() {
        return mBufferBytes / frameSize();
    }

    void close() {
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    private void refreshVolume() {
        if (mAudioTrack != null) {
            mAudioTrack.setVolume(mVolume);
        }
    }
    void setVolume(float vol) {
        // The value is kept even with no track open, and open applies it later.
        if (mVolume != vol) {
            mVolume = vol;
            refreshVolume();
        }
    }
}
