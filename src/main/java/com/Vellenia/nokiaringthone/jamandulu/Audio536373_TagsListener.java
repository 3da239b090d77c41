/*
 * Fills the activity's track fields from a tag lookup for the captured item and then shows
 * METADATA_DIALOG_ID. Title and description always come from the item, artist, album and year from
 * the lookup. The fields are applied before the dialog is prepared and shown.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536373_TagsListener implements MetadataListener
{
    final Audio536373 activity;
    final AudioItem item;

    Audio536373_TagsListener(Audio536373 audio536373, AudioItem audioItem)
    {
        activity = audio536373;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed before the info dialog is shown, so the two never appear together.
        activity.removeDialog(Audio536373.DOWNLOADING_INFO_DIALOG_ID);
        activity.resetTrackState();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // There is no stream metadata on this path, so the Shoutcast field is always blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        // prepareTrackDialog runs only after applyTrackInfo and the showingTrackInfo flag, just
        // before the dialog opens.
        activity.prepareTrackDialog();
        activity.showDialog(Audio536373.METADATA_DIALOG_ID);
    }
}
