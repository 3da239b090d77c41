package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Fills the track fields from fetched metadata for the captured item.
 */
final class Audio536375_TagsListener implements MetadataListener
{
	final Audio536375 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.resetTrackState();
		this$0.trackInfoTitle = val$item.title;
		// Null metadata clears artist, album and year to empty strings. Title and description
		// always come from the item.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfo();
		// The ready flag is set before the dialog is prepared and shown.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackDialog();
		this$0.showDialog(2);
	}

	Audio536375_TagsListener(Audio536375 audio536375, AudioItem audioItem)
	{
		this$0 = audio536375;
		val$item = audioItem;
	}
}
