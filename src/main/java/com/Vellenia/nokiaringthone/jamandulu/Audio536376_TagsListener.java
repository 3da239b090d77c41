/*
 * Fills Audio536376's track fields from a tag lookup for the captured item and opens
 * DIALOG_TRACK_INFO. Title and description come from the item, and artist, album and year from the
 * lookup when it exists. applyTrackInfo runs after every field is set, and prepareTrackDialog runs
 * after showingTrackInfo is true.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536376_TagsListener implements MetadataListener {
    Audio536376_TagsListener(final Audio536376 audio536376, final AudioItem audioItem) {
        this.audio = audio536376;
        this.item = audioItem;
    }

    final Audio536376         audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Fields are assigned before setTrackInfoMetadataViews, which shows them. A null trackInfo
        // blanks artist, album and year, and the shoutcast field is always cleared.
        audio.removeDialog(Audio536376.DIALOG_PROGRESS);
        audio.resetTrackState();
        audio.trackInfoTitle = item.title;
        if (null != trackInfo) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum =
                    "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast =
                "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackDialog();
        // The progress dialog is removed first, so only the info dialog remains showing.
        audio.showDialog(Audio536376.DIALOG_TRACK_INFO);
    }
}
