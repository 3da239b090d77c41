/*
 * Handles the outcome of a stream metadata request for one item. Metadata is forwarded together
 * with the captured item to showTrackInfo. A failure is never shown to the user and may only
 * replace lastBadHtml.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536376_StreamInfoListener implements IcyMetadataTask.PromptListener {
    Audio536376_StreamInfoListener(final Audio536376 audio536376, final AudioItem audioItem) {
        this.audio = audio536376;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata shoutcastMetadata) {
        audio.showTrackInfo(item,
                shoutcastMetadata);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 update the bad HTML. All other codes leave the previous value in
        // place.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }

    final Audio536376             audio;
    final AudioItem item;
}
