package com.elnovan.melbourne;

/**
 * Track information fetching handler.
 */
final class TrackInfoHandler implements TrackInfoCallback {
	final Radio177071 owner;
	final AudioItem item;

	/**
	 * Track information fetching handler.
	 *
	 * @param owner the hosting activity.
	 * @param item the current track.
	 */
	TrackInfoHandler(Radio177071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
		// empty instead of null.
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.refreshTrackViews();
		owner.showingTrackInfo = true;

		// Display is reset after the fields are filled and the views refreshed.
		owner.resetDisplay();

		owner.showDialog(2);
	}
}
