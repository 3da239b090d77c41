/*
 * Applies a tag lookup result for the captured item to Audio536375 and opens TRACK_INFO_ID. The
 * progress dialog is removed and the state reset before any field is written.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Fills the track fields from fetched metadata for the captured item.
 */
final class Audio536375_TagsListener implements MetadataListener
{
	final Audio536375 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(Audio536375.TRACK_INFO_PROGRESS_ID);
		activity.resetTrackState();
		activity.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year to empty strings. Title and description
		// always come from the item.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag results carry no stream field, so this one is always emptied here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		// The ready flag is set before the dialog is prepared and shown.
		activity.showingTrackInfo = true;
		activity.prepareTrackDialog();
		activity.showDialog(Audio536375.TRACK_INFO_ID);
	}

	Audio536375_TagsListener(Audio536375 audio536375, AudioItem audioItem)
	{
		activity = audio536375;
		item = audioItem;
	}
}
