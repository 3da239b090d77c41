package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Handles stream prompt results for the item whose info was requested.
 */
final class Audio536375_StreamInfoListener implements IcyMetadataTask.PromptListener
{
	final Audio536375 this$0;
	final AudioItem val$item;

	@Override
	public final void onMetadata(ShoutcastMetadata shoutcastMetadata)
	{
		this$0.showTrackInfo(val$item, shoutcastMetadata);
	}

	@Override
	public final void onError(String html, int what)
	{
		switch (what)
		{
		// Only result codes -1 and -3 store the HTML. All other codes are ignored.
		case -1:
		case -3:
			this$0.lastBadHtml = html;
		}
	}

	Audio536375_StreamInfoListener(Audio536375 audio536375, AudioItem audioItem)
	{
		this$0 = audio536375;
		val$item = audioItem;
	}
}
