/*
 * Shows the track info dialog for an item with no tags to read. After the progress dialog goes and
 * the track state is reset, only the item's title and description are filled in. applyTrackInfo
 * then takes the fields, and showingTrackInfo is set before SHOW_TRACK_INFO_DIALOG opens.
 */
package com.Vellenia.nokiaringthone.jamandulu;

final class Audio536372_PlainInfoRunnable implements Runnable
{
    final Audio536372 activity;
    final AudioItem item;

    Audio536372_PlainInfoRunnable(Audio536372 audio536372, AudioItem audioItem)
    {
        activity = audio536372;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio536372.GET_TRACK_INFO_DIALOG);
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
        activity.showDialog(Audio536372.SHOW_TRACK_INFO_DIALOG);
    }
}
