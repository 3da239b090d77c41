/*
 * Failure path for a track info request: it closes the GET_TRACK_INFO_DIALOG progress dialog and
 * tells the user with a long toast.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.widget.Toast;

final class Audio536372_InfoErrorRunnable implements Runnable
{
    final Audio536372 activity;

    Audio536372_InfoErrorRunnable(Audio536372 audio536372)
    {
        activity = audio536372;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio536372.GET_TRACK_INFO_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
