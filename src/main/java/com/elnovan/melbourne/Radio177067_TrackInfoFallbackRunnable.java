/*
 * Runnable bound to one Radio177067 activity and one AudioItem, both captured at construction so
 * the item is still known whenever the runnable finally runs. It writes every trackInfo field the
 * dialog reads before showDialog(2), and raises showingTrackInfo first so the dialog treats itself
 * as open.
 */
package com.elnovan.melbourne;

final class Radio177067_TrackInfoFallbackRunnable
  implements Runnable
{
  final Radio177067 radio;
  final AudioItem item;
  
  Radio177067_TrackInfoFallbackRunnable(Radio177067 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Fallback that shows track info using only the item's own title and description.
    this.radio.removeDialog(3);
    Radio177067.access$5200(this.radio);
    Radio177067.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Clears the fields that aren't known so earlier values don't show.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio177067.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
