/*
 * Ties one stream metadata request to its item. Metadata is forwarded with that item to
 * showTrackInfo, and failures only record HTML for later and tell the user nothing.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Handles stream prompt results for the item whose info was requested.
 */
final class Audio536375_StreamInfoListener implements IcyMetadataTask.PromptListener
{
	final Audio536375 activity;
	final AudioItem item;

	@Override
	public final void onMetadata(ShoutcastMetadata shoutcastMetadata)
	{
		activity.showTrackInfo(item, shoutcastMetadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		switch (code)
		{
		// Only result codes -1 and -3 store the HTML. All other codes are ignored.
		case -1:
		// This is the last case, so falling out of the switch needs no break; a case added below
		// it would need one.
		case -3:
			activity.lastBadHtml = html;
		}
	}

	Audio536375_StreamInfoListener(Audio536375 audio536375, AudioItem audioItem)
	{
		activity = audio536375;
		item = audioItem;
	}
}
