package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536377$17 implements MetadataListener {
	final Audio536377 owner;
	final AudioItem val$item;

	Audio536377$17(Audio536377 audio536377, AudioItem audioitem) {
		owner = audio536377;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio536377.access$5300(owner);
		owner.trackInfoTitle = val$item.title;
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
		owner.trackInfoDescription = val$item.description;
		Audio536377.access$5100(owner);
		// The flag is set before dialog 2 is shown.
		owner.showingTrackInfo = true;
		Audio536377.access$5500(owner);
		owner.showDialog(2);
	}
}
