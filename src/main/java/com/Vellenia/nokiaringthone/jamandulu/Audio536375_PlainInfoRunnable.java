/*
 * Used when there is nothing to read for the item. After the progress dialog is removed,
 * resetTrackState and prepareTrackDialog run. The fields are filled from the item, with artist,
 * album, year and stream blanked, and applyTrackInfo takes them. Then TRACK_INFO_ID opens.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio536375_PlainInfoRunnable
	implements Runnable
{
	final Audio536375 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		// The progress dialog is removed before the info dialog is shown.
		activity.removeDialog(Audio536375.TRACK_INFO_PROGRESS_ID);
		activity.resetTrackState();
		activity.prepareTrackDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		// The ready flag is set before the info dialog is shown.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio536375.TRACK_INFO_ID);
	}

	Audio536375_PlainInfoRunnable(Audio536375 audio536375, AudioItem audioItem)
	{
		activity = audio536375;
		item = audioItem;
	}
}
