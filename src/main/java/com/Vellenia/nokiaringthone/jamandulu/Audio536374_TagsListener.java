/*
 * Turns a tag lookup for one item into the DIALOG_SHOUTCAST_STATUS dialog on Audio536374, whose
 * fields use the track prefix. Title and description come from the item and the rest from the
 * lookup. All of them are set before applyTrackInfo runs.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536374_TagsListener implements MetadataListener
{
	final Audio536374 activity;
	final AudioItem audioItem;

	Audio536374_TagsListener(Audio536374 activity, AudioItem item)
	{
		this.activity = activity;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		// The progress dialog is removed before the info dialog is shown.
		this.activity.removeDialog(Audio536374.DIALOG_SHOUTCAST_LOADING);
		this.activity.resetTrackState();
		this.activity.trackTitle = this.audioItem.title;
		// Without metadata, artist, album and year are blanked so values from a previous track do
		// not remain.
		if (info != null)
		{
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		}
		else
		{
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		// trackShoutcast is always cleared on this path.
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.audioItem.description;
		this.activity.applyTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackDialog();
		// The dialog opens only after the fields are applied, showingTrackInfo is true and
		// prepareTrackDialog has run.
		this.activity.showDialog(Audio536374.DIALOG_SHOUTCAST_STATUS);
	}
}
