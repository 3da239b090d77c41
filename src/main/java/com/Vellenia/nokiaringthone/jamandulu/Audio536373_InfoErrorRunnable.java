/*
 * Failure path for the track info request: it removes the DOWNLOADING_INFO_DIALOG_ID progress
 * dialog and shows unable_to_get_track_info as a long toast.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.widget.Toast;

final class Audio536373_InfoErrorRunnable implements Runnable
{
    final Audio536373 activity;

    Audio536373_InfoErrorRunnable(Audio536373 audio536373)
    {
        activity = audio536373;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio536373.DOWNLOADING_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
