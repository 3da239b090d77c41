/*
 * Builds the METADATA_DIALOG_ID dialog from the item alone, for when no tags are available. The
 * progress dialog is removed and the state reset, then the dialog is prepared. Title and
 * description come from the item, every other field is blanked, and applyTrackInfo runs before
 * showingTrackInfo is set and the dialog opens.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536373_PlainInfoRunnable implements Runnable
{
    final Audio536373 activity;
    final AudioItem item;

    Audio536373_PlainInfoRunnable(Audio536373 audio536373, AudioItem audioItem)
    {
        activity = audio536373;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio536373.DOWNLOADING_INFO_DIALOG_ID);
        activity.resetTrackState();
        activity.prepareTrackDialog();
        // Every detail field is overwritten with an empty string, so nothing from an earlier track
        // stays.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio536373.METADATA_DIALOG_ID);
    }
}
