/*
 * Callback for one item's stream metadata request. Metadata goes with the captured item to
 * showTrackInfo, and errors at most update lastBadHtml on the owner.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536377_StreamInfoListener implements IcyMetadataTask.PromptListener {
	final Audio536377 owner;
	final AudioItem item;

	Audio536377_StreamInfoListener(Audio536377 audio536377, AudioItem audioitem) {
		owner = audio536377;
		item = audioitem;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only codes -3 and -1 store the bad HTML on the owner. All other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = badHtml;
			break;

		}
	}
}
