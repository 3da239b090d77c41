/*
 * Shows DIALOG_TRACK_INFO for an item with no tags. The progress dialog is removed, the state
 * reset and the dialog prepared. Only title and description are taken from the item, the other
 * fields are blanked, and applyTrackInfo and showingTrackInfo come before the dialog opens.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536376_PlainInfoRunnable implements Runnable {
    Audio536376_PlainInfoRunnable(final Audio536376 audio536376, final AudioItem audioItem) {
        this.audio = audio536376;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio536376.DIALOG_PROGRESS);
        audio.resetTrackState();
        audio.prepareTrackDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist =
                "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear =
                "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio536376.DIALOG_TRACK_INFO);
    }

    final Audio536376         audio;
    final AudioItem item;
}
