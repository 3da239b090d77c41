package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio536375_PlainInfoRunnable
	implements Runnable
{
	final Audio536375 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.resetTrackState();
		this$0.prepareTrackDialog();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.applyTrackInfo();
		// The ready flag is set before dialog 2 is shown.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio536375_PlainInfoRunnable(Audio536375 audio536375, AudioItem audioItem)
	{
		this$0 = audio536375;
		val$item = audioItem;
	}
}
