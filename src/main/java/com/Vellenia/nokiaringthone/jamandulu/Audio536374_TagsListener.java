package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536374_TagsListener implements MetadataListener
{
	final Audio536374 activity;
	final AudioItem audioItem;

	Audio536374_TagsListener(Audio536374 activity, AudioItem ai)
	{
		this.activity = activity;
		this.audioItem = ai;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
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
		this.activity.showDialog(2);
	}
}
