package com.elnovan.melbourne;

// Runnable that displays the selected track information
final class ShowTrackInfoTask implements Runnable {

    // References to package classes
    final Radio177055 radio;
    final AudioItem mAudioItem;

    ShowTrackInfoTask(Radio177055 visitor, AudioItem audioitem) {
        super();
        radio = visitor;
        mAudioItem = audioitem;
    }

    @Override
    public final void run() {
        // Displays only the item's own title and description, clearing artist, album and year left
        // from an earlier track.
        radio.removeDialog(3);
        radio.saveState();
        radio.propagateDialog();
        // Recorded track info assignments
        radio.trackTitle = mAudioItem.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = mAudioItem.description;
        radio.updateTrackInfo();

        // Display track information dialog
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
