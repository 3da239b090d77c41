package com.Vellenia.nokiaringthone.jamandulu;

/**
 * Holds the activity and the audio item for the callbacks below.
 */
final class Audio536374_StreamInfoListener implements IcyMetadataTask.PromptListener
{
	final Audio536374 activity;
	final AudioItem audioItem;

	Audio536374_StreamInfoListener(Audio536374 activity, AudioItem ai) {
		this.activity = activity;
		this.audioItem = ai;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata smd) 
	{
		this.activity.showTrackInfo(this.audioItem, smd);
	}

	@Override
	public final void onError(String html, int id) 
	{
		// Only ids -3 and -1 store the HTML; results with other ids are dropped.
		if ((id == -3) || (id == -1))
			this.activity.lastHtml = html;
	}
}
