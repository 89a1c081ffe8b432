package com.elnovan.melbourne;

/**
 * Fallback that shows dialog 2 with only the item's own title and description and clears the other
 * track fields.
 */
final class Radio177046$17 implements Runnable {
	final Radio177046 radio;
	final AudioItem item;
	Radio177046$17(Radio177046 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio177046.access$5200(this.radio);
        // Runs access$5400 before the fields are set, whereas $16 runs it after setting
        // showingTrackInfo.
        Radio177046.access$5400(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio177046.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
