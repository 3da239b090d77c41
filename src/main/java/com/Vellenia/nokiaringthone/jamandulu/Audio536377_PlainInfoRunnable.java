/*
 * Shows dialog 2 with only the item's title and description. Dialog 3 is removed, the state reset
 * and the dialog prepared before any field is written, and the other fields are blanked.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536377_PlainInfoRunnable implements Runnable {
	final Audio536377 owner;
	final AudioItem item;

	Audio536377_PlainInfoRunnable(Audio536377 audio536377, AudioItem audioitem) {
		owner = audio536377;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackState();
		owner.prepareTrackDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
