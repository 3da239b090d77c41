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
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        activity.removeDialog(3);
        activity.resetTrackState();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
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
        activity.prepareTrackDialog();
        activity.showDialog(2);
    }
}
