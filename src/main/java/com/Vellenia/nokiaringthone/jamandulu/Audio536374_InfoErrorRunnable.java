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
		this.activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
