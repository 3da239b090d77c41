/*
 * Runs when track info cannot be obtained. It removes TRACK_INFO_PROGRESS_ID first and then shows
 * a long unable_to_get_track_info toast.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.widget.Toast;

/**
 * Failure path for track info.
 */
final class Audio536375_InfoErrorRunnable
	implements Runnable
{
	final Audio536375 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(Audio536375.TRACK_INFO_PROGRESS_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio536375_InfoErrorRunnable(Audio536375 audio536375)
	{
		activity = audio536375;
	}
}
