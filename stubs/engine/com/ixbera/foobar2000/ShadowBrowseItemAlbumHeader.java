/*
 * Fills the header from the section's folder name, track count and summed track durations.
 */
package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;

/**
 * Engine stand-in: the album header reads its lines from the album's section.
 */
@Implements(value = BrowseItemAlbumHeader.class, isInAndroidSdk = false)
public class ShadowBrowseItemAlbumHeader {
    @RealObject BrowseItemAlbumHeader real;

    @Implementation protected void initDataN(long section) {
        final Engine.AlbumSection s = Engine.get(section, Engine.AlbumSection.class);
        if (s == null) return;
        long ms = 0;
        for (File f : s.tracks) ms += Engine.durationMS(f);
        String duration = s.tracks.size() + (s.tracks.size() == 1 ? " track" : " tracks");
        if (ms > 0) duration += ", " + Engine.formatTime(ms);
        real.setData(s.folder.getName(), "Unknown artist", "", duration);
    }
}
