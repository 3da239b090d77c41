/*
 * Fills the owner's track fields from a tag lookup for the captured item, blanking artist, album
 * and year when the result is null, then shows dialog 2. Dialog 3 is removed first, and
 * applyTrackInfo runs after all fields are set.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536377_TagsListener implements MetadataListener {
	final Audio536377 owner;
	final AudioItem item;

	Audio536377_TagsListener(Audio536377 audio536377, AudioItem audioitem) {
		owner = audio536377;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackState();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		// The flag is set before the info dialog is shown.
		owner.showingTrackInfo = true;
		owner.prepareTrackDialog();
		owner.showDialog(2);
	}
}
