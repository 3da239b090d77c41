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
    public final void onError(final String icyGenre, final int state) {
        // Only states -3 and -1 update the genre. All other states leave the previous value in
        // place.
        switch (state) {
            case -3:
            case -1:
                audio.lastBadHtml = icyGenre;
                break;
        }
    }

    final Audio536376             audio;
    final AudioItem item;
}
