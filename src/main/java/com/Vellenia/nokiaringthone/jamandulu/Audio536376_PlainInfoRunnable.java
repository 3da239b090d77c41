package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536376_PlainInfoRunnable implements Runnable {
    Audio536376_PlainInfoRunnable(final Audio536376 audio536376, final AudioItem audioItem) {
        this.audio = audio536376;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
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
        audio.showDialog(2);
    }

    final Audio536376         audio;
    final AudioItem item;
}
