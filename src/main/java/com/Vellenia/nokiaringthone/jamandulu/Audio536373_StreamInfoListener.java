/*
 * Callback for a stream metadata request on one item. Successful metadata is passed with the
 * captured item to showShoutcastInfo, which differs from the showTrackInfo used by the other
 * screens. A failure never shows anything; it only sometimes records the HTML in lastBadHtml.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536373_StreamInfoListener
    implements IcyMetadataTask.PromptListener
{

    final Audio536373 activity;
    final AudioItem item;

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

    @Override
    public final void onMetadata(ShoutcastMetadata metadata)
    {
        activity.showShoutcastInfo(item, metadata);
    }

    Audio536373_StreamInfoListener(Audio536373 audio536373, AudioItem audioitem)
    {
        activity = audio536373;
        item = audioitem;
    }
}
