/*
 * Holds a snapshot of the current playback state. get creates an instance and runs the native
 * Init, which fills its fields, and Set assigns all fields at once. ArtistTitle formats the
 * display line from the snapshot.
 */
package com.ixbera.foobar2000;

public final class NowPlayingInfo {
	private native boolean Init();
	
	String Artist;
	String Title;
	String Album;
	String AlbumArtist;
	String IndexInAlbum;
	long DurationMS;
	long PositionMS;
	boolean Valid, Paused, CanSeek;

	private void Set(String _Artist, String _Title, String _Album, String _AlbumArtist, String _IndexInAlbum, long _DurationMS, long _PositionMS, boolean _Valid, boolean _Paused, boolean _canSeek) {
		Artist = _Artist;
		Title = _Title;
		Album = _Album;
		AlbumArtist = _AlbumArtist;
		IndexInAlbum = _IndexInAlbum;
		DurationMS = _DurationMS;
		PositionMS = _PositionMS;
		Valid = _Valid;
		Paused = _Paused;
		CanSeek = _canSeek;
	}
	public static NowPlayingInfo get() {
		NowPlayingInfo rv = new NowPlayingInfo();
		rv.Init();
		return rv;
	}

	boolean ArtistValid() {
		// For example, Artist "Unknown Artist" in any letter case counts as invalid, so
		// ArtistTitle returns just Title. Artist "X" with Title "Y" gives "X - Y".
		return Artist != null && !Artist.isEmpty() && !Artist.equalsIgnoreCase("Unknown artist");
	}
	String ArtistTitle() {
		if (ArtistValid()) return Artist + " - " + Title;
		else return Title;
	}
}
