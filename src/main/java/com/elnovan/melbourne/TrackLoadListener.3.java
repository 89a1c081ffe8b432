/*
 * Forwards metadata load results to Radio177064: a loaded StreamInfo is shown together with the
 * AudioItem.
 */
package com.elnovan.melbourne;

final class TrackLoadListener implements MetadataTask.LoadListener {
  final Radio177064 radio;
  final AudioItem   item;

  TrackLoadListener( Radio177064 ctx, AudioItem audioItem ) {
    radio = ctx;
    item = audioItem;
  }

  @Override
  public final void onLoaded( StreamInfo streamInfo ) {
    radio.showTrackInfo( item, streamInfo );
  }

  @Override
  public final void onFailed( String html, int failedPass ) {
    // On failure the HTML is kept only for passes -3 and -1; every other failed pass is ignored.
    if (failedPass == -3 || failedPass == -1) {
      radio.lastBadHtml = html;
    }
  }
}
