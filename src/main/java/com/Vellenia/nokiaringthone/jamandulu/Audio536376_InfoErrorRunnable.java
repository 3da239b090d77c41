package com.Vellenia.nokiaringthone.jamandulu;

import android.widget.Toast;

final class Audio536376_InfoErrorRunnable implements Runnable {
    Audio536376_InfoErrorRunnable(final Audio536376 audio536376) {
        this.audio = audio536376;
    }

    final Audio536376         audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not
        // hidden behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                1).show();
    }
}
