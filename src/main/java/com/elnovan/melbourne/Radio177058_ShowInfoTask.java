/*
 * Fills the owner's track-info fields from the item alone, keeping its title and description and
 * blanking artist, album, year and shoutcast. It then marks track info as showing and shows dialog
 * 2 after removing dialog 3. Unlike the callback version, it calls access$5400 before setting the
 * fields.
 */
package com.elnovan.melbourne;

final class Radio177058_ShowInfoTask implements Runnable {

    Radio177058_ShowInfoTask(Radio177058 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio177058.access$5200(owner);
        Radio177058.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio177058.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    final Radio177058 owner;
    final AudioItem item;
}
