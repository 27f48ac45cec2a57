package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: the tracks left checked go to Now Playing, and the page closes.
 */
@Implements(value = PickTracksNSI.class, isInAndroidSdk = false)
public class ShadowPickTracksNSI {
    @RealObject PickTracksNSI real;

    @Implementation protected void proceedN(Fb2kMenuContext ctx, long trackList) {
        final Engine.TrackList list = Engine.get(trackList, Engine.TrackList.class);
        if (list == null) return;
        final List<File> chosen = new ArrayList<>();
        for (int i = 0; i < list.tracks.size(); i++) if (real.itemChecked(i)) chosen.add(list.tracks.get(i));
        Engine.enqueue(chosen, false);
        real.returnToParent();
    }
}
