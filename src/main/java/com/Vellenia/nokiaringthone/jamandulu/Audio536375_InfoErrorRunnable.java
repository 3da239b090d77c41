package com.Vellenia.nokiaringthone.jamandulu;

import android.widget.Toast;

/**
 * Failure path for track info.
 */
final class Audio536375_InfoErrorRunnable
	implements Runnable
{
	final Audio536375 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio536375_InfoErrorRunnable(Audio536375 audio536375)
	{
		this$0 = audio536375;
	}
}
