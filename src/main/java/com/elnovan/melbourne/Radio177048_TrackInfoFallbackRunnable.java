/*
 * Fills Radio177048's track fields from one AudioItem without any tag data and opens dialog 2.
 * Unlike Radio177048_TrackInfoCallback, it calls prepareTrackInfo right after resetTrackInfo,
 * before any field is written. It calls updateTrackInfoViews only once all fields are set.
 */
package com.elnovan.melbourne;

final class Radio177048_TrackInfoFallbackRunnable implements Runnable {
	final Radio177048 activity;
	final AudioItem item;

	Radio177048_TrackInfoFallbackRunnable(Radio177048 radio177048, AudioItem audioitem) {
		activity = radio177048;
		item = audioitem;
	}

	/**
	 * Shows dialog 2 using only the item's own title and description, with every remote field
	 * blanked.
	 */
	@Override public final void run() {
		activity.removeDialog(3);
		Radio177048.resetTrackInfo(activity);
		Radio177048.prepareTrackInfo(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Radio177048.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
