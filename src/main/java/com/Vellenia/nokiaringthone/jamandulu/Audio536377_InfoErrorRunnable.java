/*
 * Failure path for track info: it removes dialog 3 and shows the unable_to_get_track_info message
 * as a long toast.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.widget.Toast;

final class Audio536377_InfoErrorRunnable implements Runnable {
	final Audio536377 owner;

	Audio536377_InfoErrorRunnable(Audio536377 audio536377) {
		owner = audio536377;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
