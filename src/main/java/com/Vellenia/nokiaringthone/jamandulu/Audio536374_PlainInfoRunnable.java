/*
 * Opens DIALOG_SHOUTCAST_STATUS for an item whose info comes only from itself. The progress dialog
 * goes first, then resetTrackState and prepareTrackDialog run before any field is written.
 * applyTrackInfo runs after all fields are set, and showingTrackInfo is set just before the dialog
 * is shown.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536374_PlainInfoRunnable implements Runnable
{
	final Audio536374 activity;
	final AudioItem audioItem;

	Audio536374_PlainInfoRunnable(Audio536374 activity, AudioItem item)
	{
		this.activity = activity;
		this.audioItem = item;
	}

	@Override
	public final void run()
	{
		// This path has no metadata, so every track field except title and description is blanked
		// before the info dialog is shown.
		this.activity.removeDialog(Audio536374.DIALOG_SHOUTCAST_LOADING);
		this.activity.resetTrackState();
		this.activity.prepareTrackDialog();
		this.activity.trackTitle = this.audioItem.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.audioItem.description;
		this.activity.applyTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio536374.DIALOG_SHOUTCAST_STATUS);
	}
}
