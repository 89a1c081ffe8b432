/*
 * Passes a track's load outcome to the activity: on success, setItem gets the item and its result;
 * on error, the explanation is recorded only for levels -3 and -1.
 */
package com.elnovan.melbourne;

final class TrackLoadCallback implements MediaCallbacks.LoadListener {
	TrackLoadCallback(Radio177059 player, AudioItem theItem) {
		this.activity = player;
		item = theItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.setItem(item, result);
	}

	@Override
	public final void onError(String explanation, int altPlayableLevel) {
		if ( altPlayableLevel == -3 || altPlayableLevel == -1 ) {
			activity.lastBadHtml = explanation;
		}
	}

	final Radio177059 activity;
	final AudioItem item;
}
