package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio536375$18
	implements Runnable
{
	final Audio536375 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackExtraInfo = "";
		this$0.trackDescription = val$item.description;
		this$0.refreshTrackInfoViews();
		// The ready flag is set before dialog 2 is shown.
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}

	Audio536375$18(Audio536375 audio536375, AudioItem audioItem)
	{
		this$0 = audio536375;
		val$item = audioItem;
	}
}
