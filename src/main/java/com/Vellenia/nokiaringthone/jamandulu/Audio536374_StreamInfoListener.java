/*
 * Passes a stream metadata result for the captured item to the activity's showTrackInfo. The error
 * callback never shows anything and at most stores the HTML in lastBadHtml.
 */
package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Holds the activity and the audio item for the callbacks below.
 */
final class Audio536374_StreamInfoListener implements IcyMetadataTask.PromptListener
{
	final Audio536374 activity;
	final AudioItem audioItem;

	Audio536374_StreamInfoListener(Audio536374 activity, AudioItem item) {
		this.activity = activity;
		this.audioItem = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) 
	{
		this.activity.showTrackInfo(this.audioItem, metadata);
	}

	@Override
	public final void onError(String html, int code) 
	{
		// Only codes -3 and -1 store the HTML; results with other codes are dropped.
		if ((code == -3) || (code == -1))
			this.activity.lastBadHtml = html;
	}
}
