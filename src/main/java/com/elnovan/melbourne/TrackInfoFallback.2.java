package com.elnovan.melbourne;

/**
 * Track information fetching fallback.
 */
final class TrackInfoFallback implements Runnable {
	final Radio177071 owner;
	final AudioItem item;

	/**
	 * Track information fetching fallback.
	 *
	 * @param owner the hosting activity.
	 * @param item the current track.
	 */
	TrackInfoFallback(Radio177071 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a lookup with no info: only the title and description come from the item.
		owner.removeDialog(3);
		owner.clearTrackInfo();

		// Here the display is reset before the fields are set.
		owner.resetDisplay();

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.refreshTrackViews();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
