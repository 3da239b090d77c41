/*
 * Clears the DIALOG_SHOUTCAST_LOADING progress dialog and shows a long toast when the track info
 * lookup fails.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.widget.Toast;

final class Audio536374_InfoErrorRunnable implements Runnable
{
	final Audio536374 activity;

	Audio536374_InfoErrorRunnable(Audio536374 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() 
	{
		this.activity.removeDialog(Audio536374.DIALOG_SHOUTCAST_LOADING);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
