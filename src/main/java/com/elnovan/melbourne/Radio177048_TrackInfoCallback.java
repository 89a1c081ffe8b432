/*
 * Callback that a Radio177048 track-info task invokes with the tags it read. It rewrites the
 * activity's public track fields and switches from the progress dialog to the details dialog.
 * Along the way it calls the activity's static helpers resetTrackInfo, updateTrackInfoViews and
 * prepareTrackInfo, passing the activity in.
 */
package com.elnovan.melbourne;

final class Radio177048_TrackInfoCallback implements TrackInfoCallback {
	/**
	 * The activity whose track fields are overwritten; all work goes through this reference.
	 */
	final Radio177048 activity;
	final AudioItem item;

	Radio177048_TrackInfoCallback(Radio177048 radio177048, AudioItem audioitem) {
		activity = radio177048;
		item = audioitem;
	}

	/**
	 * Replaces the progress dialog 3 with dialog 2. The title and description always come from the
	 * item, and the other fields come from trackinfo or are blank.
	 */
	@Override public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Radio177048.resetTrackInfo(activity);
		activity.trackTitle = item.title;
		// A null trackinfo leaves artist, album and year as empty strings.
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Radio177048.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		// Here prepareTrackInfo runs after the views are filled in, unlike in Radio177048_TrackInfoFallbackRunnable.
		Radio177048.prepareTrackInfo(activity);
		activity.showDialog(2);
	}
}
