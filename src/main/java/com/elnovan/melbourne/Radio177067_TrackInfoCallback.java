/*
 * Applies a finished track-info lookup for one AudioItem to a Radio177067. onTrackInfo removes
 * dialog 3, calls access$5200 and sets the trackInfo fields from the item and the optional
 * TrackInfo. It then calls access$5000, sets showingTrackInfo, calls access$5400 and shows dialog
 * 2. The radio and item are fixed at construction, so each instance handles one result.
 */
package com.elnovan.melbourne;

final class Radio177067_TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio177067 radio;
  final AudioItem item;
  
  Radio177067_TrackInfoCallback(Radio177067 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 before dialog 2 is opened with the new track info.
    this.radio.removeDialog(3);
    Radio177067.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are blanked so values from an earlier track don't
    // show.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, since this path only fills it from the item and track
    // info.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio177067.access$5000(this.radio);
    // showingTrackInfo becomes true between access$5000 and access$5400, so only access$5400 runs
    // with the flag set.
    this.radio.showingTrackInfo = true;
    Radio177067.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
