/*
 * Playback fragment that passes the skinned playback layout to FragmentGeneric and adds nothing
 * else.
 */
package com.ixbera.foobar2000;

public final class PlaybackFragmentSkinned extends FragmentGeneric {

    public PlaybackFragmentSkinned() {
        super(R.layout.fragment_playback_skinned);
    }
}
