/*
 * Pairs a Radio177046 activity with one AudioItem and takes no other input. The dialog it opens
 * therefore depends only on item.title and item.description, and every other track field is set to
 * an empty string.
 */
package com.elnovan.melbourne;

/**
 * Fallback that shows dialog 2 with only the item's own title and description and clears the other
 * track fields.
 */
final class Radio177046_TrackInfoFallbackRunnable implements Runnable {
	final Radio177046 radio;
	final AudioItem item;
	Radio177046_TrackInfoFallbackRunnable(Radio177046 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearCrucialFields();
        // Runs updateDisplay before the fields are set, whereas Radio177046_TrackInfoCallback runs it after setting
        // showingTrackInfo.
        this.radio.updateDisplay();
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        // setTrackFields runs after every field is assigned, so it sees the final title and
        // description with the other fields blank.
        this.radio.setTrackFields();
        // The flag is raised just before showDialog(2), as in the callback path.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
