/*
 * Receives the outcome of a stream metadata request for one captured item. Metadata goes straight
 * to the activity's showTrackInfo together with that item. Errors never reach the user and at most
 * update lastBadHtml.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536372_StreamInfoListener implements IcyMetadataTask.PromptListener
{
    final Audio536372 activity;
    final AudioItem item;

    Audio536372_StreamInfoListener(Audio536372 audio536372, AudioItem audioItem)
    {
        activity = audio536372;
        item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata)
    {
        // The item captured at construction is passed on, so the metadata is paired with the item
        // the request was made for.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Codes -1 and -3 keep the returned text in lastBadHtml. Code -2 and any other code are
        // dropped silently.
        switch (code)
        {
        case -2:
        default:
            return;

        case -3:
        case -1:
            activity.lastBadHtml = html;
            return;
        }
    }
}
