/*
 * Turns a tag lookup result for one captured item into the track info dialog. The item supplies
 * title and description, and the lookup supplies artist, album and year. All fields are written
 * into the activity before applyTrackInfo uses them.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536372_TagsListener implements MetadataListener
{
    final Audio536372 activity;
    final AudioItem item;

    Audio536372_TagsListener(Audio536372 audio536372, AudioItem audioItem)
    {
        activity = audio536372;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed before the info dialog is shown, so the two never appear together.
        activity.removeDialog(Audio536372.GET_TRACK_INFO_DIALOG);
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
        // The dialog is prepared and shown only after the fields are applied and showingTrackInfo
        // is true.
        activity.prepareTrackDialog();
        activity.showDialog(Audio536372.SHOW_TRACK_INFO_DIALOG);
    }
}
