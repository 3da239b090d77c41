/*
 * Called when track info cannot be fetched. It closes DIALOG_PROGRESS and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.widget.Toast;

final class Audio536376_InfoErrorRunnable implements Runnable {
    Audio536376_InfoErrorRunnable(final Audio536376 audio536376) {
        this.audio = audio536376;
    }

    final Audio536376         audio;

    @Override
    public final void run() {
        audio.removeDialog(Audio536376.DIALOG_PROGRESS);
        // The progress dialog is removed first so the message is not hidden behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
