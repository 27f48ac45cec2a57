package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Engine stand-in: the station search, over the directory at the radio.server setting.
 */
@Implements(value = RadioBrowserDialog.class, isInAndroidSdk = false)
public class ShadowRadioBrowserDialog {
    @RealObject RadioBrowserDialog real;

    private static Engine.RadioSearch search(long obj) { return Engine.get(obj, Engine.RadioSearch.class); }
    private static Engine.Station station(long obj, int idx) {
        final Engine.RadioSearch s = search(obj);
        return s == null || idx < 0 || idx >= s.results.size() ? null : s.results.get(idx);
    }

    @Implementation protected long createNative() { return Engine.newHandle(new Engine.RadioSearch()); }
    @Implementation protected String currentSearchNative(long obj) { return Engine.getConfigString(Engine.cfgRadioLastSearch, ""); }
    /** Asks the directory on a worker; with nothing typed, the tags of all stations to pick from. */
    @Implementation protected void onSearchNative(long obj, String text) {
        final Engine.RadioSearch s = search(obj);
        if (s == null) return;
        Engine.setConfig(Engine.cfgRadioLastSearch, text);
        final RadioBrowserDialog page = real;
        Engine.inWorkerThread(() -> {
            List<Engine.Station> found;
            try {
                found = Engine.searchStations(text.trim());
            } catch (java.io.IOException e) {
                found = new ArrayList<>();
                final String why = e.getMessage();
                Engine.main().post(() -> Utility.toastMessage("Station search failed: " + why));
            }
            final List<String> tags = new ArrayList<>();
            if (text.trim().isEmpty()) {
                final Set<String> all = new LinkedHashSet<>();
                for (Engine.Station st : found) for (String t : st.tags.split(",")) if (!t.isEmpty()) all.add(t);
                tags.addAll(all);
                found = new ArrayList<>();
            }
            final List<Engine.Station> results = found;
            Engine.main().post(() -> {
                s.results = results;
                s.queries = tags;
                ReflectionHelpers.callInstanceMethod(page, "newResults");
            });
        });
    }
    @Implementation protected int resultCountNative(long obj) { final Engine.RadioSearch s = search(obj); return s == null ? 0 : s.count(); }
    @Implementation protected String resultNameNative(long obj, int idx, int code) {
        final Engine.RadioSearch s = search(obj);
        if (s == null) return "";
        if (s.results.isEmpty()) return idx < s.queries.size() ? (code == 0 ? s.queries.get(idx) : "Stations tagged so") : "";
        final Engine.Station st = station(obj, idx);
        return st == null ? "" : code == 0 ? st.name : st.tags;
    }
    @Implementation protected String resultLogoNative(long obj, int idx) { final Engine.Station st = station(obj, idx); return st == null ? "" : st.logo; }
    /** A tag row searches for the tag; a station row has no query. */
    @Implementation protected String itemQueryNative(long obj, int idx) {
        final Engine.RadioSearch s = search(obj);
        return s != null && s.results.isEmpty() && idx < s.queries.size() ? s.queries.get(idx) : null;
    }
    @Implementation protected void playThisNative(long obj, int idx) { final Engine.Station st = station(obj, idx); if (st != null) Engine.playStation(st); }
    @Implementation protected void startPlayOnNative(long obj, int idx) { Utility.toastMessage("No other players found on this network"); }
    @Implementation protected void openDetailsNative(long obj, int idx) {
        final Engine.Station st = station(obj, idx);
        if (st != null) MessageBoxNSI.start(new Fb2kMenuContext(real), st.name, st.url + "\nTags: " + st.tags + "\nHome page: " + st.home);
    }
    @Implementation protected void bookmarkThisNative(long obj, int idx) { final Engine.Station st = station(obj, idx); if (st != null) Engine.bookmark(st); }
    @Implementation protected void openHomePageNative(long obj, int idx) { final Engine.Station st = station(obj, idx); if (st != null) Utility.openWebBrowser(st.home); }
    @Implementation protected void openBookmarksN(Object context) { Engine.showBookmarks((Fb2kMenuContext) context); }
}
