package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536377$18 implements Runnable {
	final Audio536377 owner;
	final AudioItem val$item;

	Audio536377$18(Audio536377 audio536377, AudioItem audioitem) {
		owner = audio536377;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio536377.access$5300(owner);
		Audio536377.access$5500(owner);
		owner.trackInfoTitle = val$item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = val$item.description;
		Audio536377.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
